/*
 * Holds one logotipo row, an integer id and an image file path, which can be read from a Cursor
 * row. carregaLogotipo decodes that file at reduced size and shows it in an ImageView, leaving the
 * view unchanged when there is nothing to load.
 */
package sigma2.android.database.objetos.logotipo;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.ImageView;

import sigma2.android.annotations.DBColumn;
import sigma2.android.annotations.DBName;

@DBName(tableName = "logotipo")
public class Logotipo {

    @DBColumn(columnName = "_id")
    private int     _id     = 0;

    @DBColumn(columnName = "path")
    private String  path    = "";

    public Logotipo(){

    }

    /**
     * The cursor must already sit on a row that has _id and path columns; otherwise getColumnIndex
     * returns -1 and the reads fail.
     */
    public Logotipo(Cursor c){
        this._id        = c.getInt(c.getColumnIndex("_id"));
        this.path       = c.getString(c.getColumnIndex("path"));

        Log.d(getClass().getPackage().toString(), "Path: " + path);
    }

    public int get_id() { return _id; }
    public void set_id(int _id) { this._id = _id; }

    public String getPath() { return path; }
    public void setPath(String path) { this.path = path; }

    public void carregaLogotipo(ImageView img){

        try {
            BitmapFactory.Options options;
            options = new BitmapFactory.Options();
            // A sample size of 8 keeps one pixel in eight per side, so a 4000x3000 file loads as
            // 500x375, about 1/64 of the memory.
            options.inSampleSize = 8;

            // An empty path leaves the view as it was; a null path throws here and is only logged
            // by the catch below.
            if(getPath().isEmpty()){ return; }

            Bitmap bMap = BitmapFactory.decodeFile(getPath(), options);
            // decodeFile gives null for a missing or undecodable file, so the view keeps its
            // previous image.
            if(bMap == null) { return; }

            img.setImageBitmap(bMap);

        } catch (Exception e) {
            Log.e("Error", e.toString());
        }
    }

}
