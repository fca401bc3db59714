/*
 * Maps one row of the usuario table to a plain Java object and renders the stored profile photo
 * into an ImageView. The column annotations on the fields name the table columns; the Cursor
 * constructor reads those same column names back. Photo rendering runs in a fixed order: decode
 * the file at CAMINHO downsampled, rotate it by the degrees in ROTACAO, then crop it to a 75-pixel
 * circle. A null bitmap from any step passes through the later ones, so nothing is shown.
 */
package sigma2.android.database.objetos.usuario;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.Log;
import android.widget.ImageView;

import sigma2.android.annotations.DBColumn;
import sigma2.android.annotations.DBName;
import sigma2.android.annotations.DBPrimaryKey;
import sigma2.android.annotations.DBUpdatable;

@DBName(tableName = "usuario")
public class Usuario {
	
    /**
     * Stays 0 unless it is read from a cursor or set explicitly; neither String-based constructor
     * assigns it.
     */
    @DBColumn(columnName = "_id")
    private int id = 0;

	//Abaixo constantes da tabela usuario.
	@DBColumn(columnName = "usuario")
	@DBPrimaryKey
    private String usuario = "";
	
	@DBColumn(columnName = "senha")
	@DBUpdatable
    private String senha = "";
	
	@DBColumn(columnName = "servidor")
	@DBUpdatable
    private String servidor = "";
	
	@DBColumn(columnName = "ult_sync")
	@DBUpdatable
	private String ultima_sync = "";

    @DBColumn(columnName = "NOMEUSER")
    @DBUpdatable
    private String nome = "";

    @DBColumn(columnName = "COD_FUNC")
    @DBUpdatable
    private String codigoFuncionario = "";

    @DBColumn(columnName = "CAMINHO")
    @DBUpdatable
    private String caminhoDB = "";

    @DBColumn(columnName = "ROTACAO")
    @DBUpdatable
    private String rotacaoImagem = "";

    @DBColumn(columnName = "DEPARTAMENTOS")
    @DBUpdatable
    private String departamentos = "";
	
	/**
	 * Leaves ultima_sync and id at their field defaults ("" and 0).
	 */
	public Usuario(){
		this.usuario = "";
		this.senha = "";
		this.servidor = "";
        this.nome = "";
        this.caminhoDB = "";
        this.rotacaoImagem = "";
        this.codigoFuncionario = "";
        this.departamentos = "";
	}
	
	/**
	 * The cursor must already sit on a row that has every column read here, so callers move it
	 * first. Lookup is by column name, so the column order in the query does not matter.
	 */
	public Usuario(Cursor cursor){
		this.id = cursor.getInt(cursor.getColumnIndex("_id"));
		this.usuario = cursor.getString(cursor.getColumnIndex("usuario"));
		this.senha = cursor.getString(cursor.getColumnIndex("senha"));
		this.ultima_sync = cursor.getString(cursor.getColumnIndex("ult_sync"));
        this.nome = cursor.getString(cursor.getColumnIndex("NOMEUSER"));
        this.codigoFuncionario = cursor.getString(cursor.getColumnIndex("COD_FUNC"));
        this.caminhoDB = cursor.getString(cursor.getColumnIndex("CAMINHO"));
        this.rotacaoImagem = cursor.getString(cursor.getColumnIndex("ROTACAO"));
        this.servidor = cursor.getString(cursor.getColumnIndex("servidor"));
        this.departamentos = cursor.getString(cursor.getColumnIndex("DEPARTAMENTOS"));
	}
	
	/**
	 * ultima_sync is not a parameter, so it keeps "" until setUltima_sync is called.
	 */
	public Usuario(String usuario, String senha, String servidor, String nome, String caminhoDB, String rotacaoImagem, String codigoFuncionario, String departamentos){
		this.usuario = usuario;
		this.senha = senha;
		this.servidor = servidor;
        this.nome = nome;
        this.caminhoDB = caminhoDB;
        this.rotacaoImagem = rotacaoImagem;
        this.codigoFuncionario = codigoFuncionario;
        this.departamentos = departamentos;
	}
	
	
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getUsuario() {
		return usuario;
	}

	public String getSenha() {
		return senha;
	}
	
	public String getUltima_sync() {
		return ultima_sync;
	}

    public String getNome() {
        return nome;
    }

    public String getCodigoFuncionario() {
        return codigoFuncionario;
    }

    public String getCaminhoDB() {
        return caminhoDB;
    }

    public String getRotacaoImagem() {
        return rotacaoImagem;
    }

	public void setUsuario(String usuario) {
		this.usuario = usuario;
	}

	public void setSenha(String senha) {
		this.senha = senha;
	}

	public void setUltima_sync(String ultima_sync) {
		this.ultima_sync = ultima_sync;
	}

    public void setNome(String nome) {
        this.nome = nome;
    }

    public void setCodigoFuncionario(String codigoFuncionario) {
        this.codigoFuncionario = codigoFuncionario;
    }

    public void setCaminhoDB(String caminhoDB) {
        this.caminhoDB = caminhoDB;
    }

    public void setRotacaoImagem(String rotacaoImagem) {
        this.rotacaoImagem = rotacaoImagem;
    }

	public String getServidor() {
		return servidor;
	}

	public void setServidor(String servidor) {
		this.servidor = servidor;
	}

    public String getDepartamentos() {
        return departamentos;
    }

    public void setDepartamentos(String departamentos) {
        this.departamentos = departamentos;
    }

    /**
     * Any exception is logged and the ImageView is left unchanged. For example, an empty or
     * non-numeric ROTACAO makes Integer.valueOf throw NumberFormatException. OutOfMemoryError is
     * an Error, not an Exception, so it reaches the caller.
     */
    public void imagemUsuario(ImageView imageView){
        Bitmap myBitmap = null;
        try {

            BitmapFactory.Options options = new BitmapFactory.Options();
            // Decodes at one eighth of each dimension, e.g. a 4000x3000 photo becomes 500x375,
            // which keeps memory low for a 75-pixel thumbnail.
            options.inSampleSize = 8;

            String path = getCaminhoDB();

            // Returns null when the file is missing or cannot be decoded; the next two helpers
            // pass null through to the check below.
            myBitmap = BitmapFactory.decodeFile(path,options);

            myBitmap = rotacionarImagem(myBitmap,Integer.valueOf(getRotacaoImagem()));

            myBitmap = fotoArredondada(myBitmap);

            if (myBitmap == null) {
                return;
            }
            imageView.setImageBitmap(myBitmap);


        }catch (Exception e){
            Log.e("Error", e.toString());
        }

    }

    /**
     * Rotates about the bitmap centre by the given degrees, with filtering. A rotation of 0 or a
     * null bitmap is returned as is.
     */
    private Bitmap rotacionarImagem(Bitmap bmp,int rotacao){

        if (rotacao == 0||bmp == null ) {
            return bmp;
        }

        Matrix matrix = new Matrix();
        matrix.setRotate(rotacao, (float) bmp.getWidth() / 2,(float) bmp.getHeight() / 2);

        try {
            Bitmap b = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
            // createBitmap may hand back the same instance. The source is recycled only when a new
            // bitmap was made, so the returned bitmap is never a recycled one.
            if (bmp != b) {
                bmp.recycle();
                bmp = b;
            }
        } catch (OutOfMemoryError ex) {
            throw ex;
        }

        return bmp;
    }

    /**
     * Always produces a 75x75 ARGB_8888 bitmap. The whole source is scaled into that square,
     * stretching it if it is not square. Pixels outside the circle stay transparent.
     */
    private Bitmap fotoArredondada(Bitmap profileImage){
        if(profileImage == null){
            return null;
        }
        int stroke = 1;
        int width = 75;
        Bitmap bitmap = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap); // canvas to draw on bitmap
        // clip the photo to a circle
        Path path = new Path();
        // With width 75 and stroke 1, the centre is (37.0, 37.0) and the radius is 37.5.
        path.addCircle(((float)width - stroke) / 2, ((float)width - stroke) / 2, (Math.min(width, width) / 2.0F), Path.Direction.CCW);

        canvas.clipPath(path);

        canvas.drawBitmap(profileImage, new Rect(0, 0, profileImage.getWidth(),profileImage.getHeight()), new Rect(0, 0, width, width), null);

        return  bitmap;
    }

}
