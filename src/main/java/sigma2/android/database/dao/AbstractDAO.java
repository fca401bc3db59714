package sigma2.android.database.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import sigma2.android.database.SigmaDatabase;

/**
 * Base dos DAOs: abre o banco local e cria a tabela da entidade (anotações) se ainda não existir.
 */
public abstract class AbstractDAO {

    protected SQLiteDatabase database;

    private final Class<?> entidade;

    public AbstractDAO(Context context, Class<?> entidade) {
        this.entidade = entidade;
        this.database = new SigmaDatabase(context).getWritableDatabase();
        SigmaDatabase.criaTabela(database, entidade);
    }

    /** Apaga todos os registros da tabela da entidade informada. */
    public SQLiteDatabase clearDatabase(Class<?> entidade) {
        database.delete(SigmaDatabase.nomeTabela(entidade), null, null);
        return database;
    }

    /** Apaga todos os registros da tabela deste DAO. */
    public SQLiteDatabase clearDatabase() {
        return clearDatabase(entidade);
    }

    public void close() {
        if (database != null)
            database.close();
    }
}
