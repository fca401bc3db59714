/*
 * Builds the local SQLite schema by reflection over entity annotations, not from fixed SQL.
 * initDatabases opens the single database file and runs criaTabela and then atualizaTabela for
 * every class in ENTIDADES. The SQLiteOpenHelper version hooks are empty, so an existing install
 * picks up schema changes only through atualizaTabela, which adds missing columns. criaTabela is
 * public and is also called from AbstractDAO's constructor. nomeTabela and tipoColuna map a class
 * to its table name and a field type to its SQLite column type.
 */
package sigma2.android.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

import sigma2.android.annotations.DBColumn;
import sigma2.android.annotations.DBName;
import sigma2.android.annotations.DBPrimaryKey;
import sigma2.android.annotations.DBUpdatable;
import sigma2.android.database.objetos.funcoesusuario.FuncaoUsuario;
import sigma2.android.database.objetos.idioma.Idioma;
import sigma2.android.database.objetos.logotipo.Logotipo;
import sigma2.android.database.objetos.maquina.Maquina;
import sigma2.android.database.objetos.motivo.Motivo;
import sigma2.android.database.objetos.ordemservico.OrdemServico;
import sigma2.android.database.objetos.permissao.Permissao;
import sigma2.android.database.objetos.usuario.Usuario;

/**
 * O banco SQLite local (um arquivo para todas as tabelas). As tabelas saem das anotações
 * das entidades (@DBName, @DBColumn, @DBPrimaryKey, @DBUpdatable).
 */
public class SigmaDatabase extends SQLiteOpenHelper {

    private static final String NOME_BANCO = "sigma.db";
    /**
     * Raising this number calls onUpgrade, which is empty, so a new version changes nothing by
     * itself.
     */
    private static final int VERSAO = 1;

    /** As entidades dos DAOs, cujas tabelas initDatabases cria e atualiza. */
    private static final Class<?>[] ENTIDADES = {
            Usuario.class, Permissao.class, Idioma.class, FuncaoUsuario.class, Logotipo.class,
            Maquina.class, Motivo.class, OrdemServico.class
    };

    public SigmaDatabase(Context context) {
        super(context, NOME_BANCO, null, VERSAO);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // As tabelas são criadas por criaTabela, a partir das anotações.
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Colunas novas são acrescentadas por initDatabases (@DBUpdatable).
    }

    /** Cria as tabelas que faltam e acrescenta às existentes as colunas @DBUpdatable ausentes. */
    public static void initDatabases(Context context) {
        // getWritableDatabase creates sigma.db if it does not exist yet.
        SQLiteDatabase db = new SigmaDatabase(context).getWritableDatabase();
        for (Class<?> entidade : ENTIDADES) {
            criaTabela(db, entidade);
            atualizaTabela(db, entidade);
        }
        db.close();
    }

    public static String nomeTabela(Class<?> entidade) {
        // The class must carry @DBName; if it does not, getAnnotation returns null and this throws
        // NullPointerException.
        return entidade.getAnnotation(DBName.class).tableName();
    }

    /** CREATE TABLE IF NOT EXISTS: _id autoincremento e uma coluna por campo @DBColumn. */
    public static void criaTabela(SQLiteDatabase db, Class<?> entidade) {
        // For Idioma this builds "CREATE TABLE IF NOT EXISTS idioma (_id INTEGER PRIMARY KEY
        // AUTOINCREMENT, idioma TEXT)"; an existing table is left untouched even if fields were
        // added.
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ")
                .append(nomeTabela(entidade))
                .append(" (_id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field campo : entidade.getDeclaredFields()) {
            DBColumn coluna = campo.getAnnotation(DBColumn.class);
            // Fields without @DBColumn are ignored, and a column named _id in any letter case is
            // skipped because the key is already declared.
            if (coluna == null || coluna.columnName().equalsIgnoreCase("_id"))
                continue;
            // getDeclaredFields returns only the class's own fields, not inherited ones, and Java
            // does not fix their order, so the column order is not guaranteed.
            sql.append(", ").append(coluna.columnName()).append(' ').append(tipoColuna(campo));
            // @DBPrimaryKey yields only a UNIQUE constraint, e.g. on Maquina's MAQ_CODIGO, so
            // inserting the same code twice fails.
            if (campo.isAnnotationPresent(DBPrimaryKey.class))
                sql.append(" UNIQUE");
        }
        sql.append(")");
        db.execSQL(sql.toString());
    }

    /** Acrescenta as colunas @DBUpdatable que a tabela ainda não tem. */
    private static void atualizaTabela(SQLiteDatabase db, Class<?> entidade) {
        String tabela = nomeTabela(entidade);
        Set<String> existentes = new HashSet<>();
        Cursor c = db.rawQuery("PRAGMA table_info(" + tabela + ")", null);
        while (c.moveToNext()) {
            existentes.add(c.getString(c.getColumnIndex("name")).toUpperCase());
        }
        c.close();

        for (Field campo : entidade.getDeclaredFields()) {
            DBColumn coluna = campo.getAnnotation(DBColumn.class);
            // Only @DBUpdatable fields that the table lacks are added; a new field without that
            // annotation never reaches an existing table.
            if (coluna == null || !campo.isAnnotationPresent(DBUpdatable.class)
                    || existentes.contains(coluna.columnName().toUpperCase()))
                continue;
            String tipo = tipoColuna(campo);
            // The default fills existing rows; for OrdemServico's OS_SOLICIT this runs "ALTER
            // TABLE os ADD COLUMN OS_SOLICIT TEXT default ''".
            db.execSQL("ALTER TABLE " + tabela + " ADD COLUMN " + coluna.columnName() + " " + tipo
                    + (tipo.equals("TEXT") ? " default ''" : " default 0"));
        }
    }

    private static String tipoColuna(Field campo) {
        Class<?> tipo = campo.getType();
        // Only the types listed in these two checks map to INTEGER or REAL; every other type,
        // String included, becomes TEXT.
        if (tipo == int.class || tipo == long.class || tipo == boolean.class
                || tipo == Integer.class || tipo == Long.class)
            return "INTEGER";
        if (tipo == double.class || tipo == float.class || tipo == Double.class || tipo == Float.class)
            return "REAL";
        return "TEXT";
    }
}
