/*
 * One-column row type for table idioma; id stays 0 because the table's _id autoincrements.
 */
package sigma2.android.database.objetos.idioma;

import sigma2.android.annotations.DBColumn;
import sigma2.android.annotations.DBName;

/**
 * O idioma gravado no primeiro login ("P").
 */
@DBName(tableName = "idioma")
public class Idioma {

    @DBColumn(columnName = "_id")
    private int id = 0;

    @DBColumn(columnName = "idioma")
    private String idioma = "";

    public Idioma(String idioma) {
        this.idioma = idioma;
    }

    public String getIdioma() {
        return idioma;
    }
}
