package sigma2.android.model;

import java.io.Serializable;

/**
 * An image attached to an SS or OS (/api/imagens_ss, /api/imagens_os): its code (for rotation)
 * and its path on the server, or the local path of an image being sent.
 */
public class Image implements Serializable {

    public String CODIGO;
    public String CAMINHO;
}
