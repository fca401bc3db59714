/*
 * Shows a grid of images taken from the static urls list, loaded through Universal Image Loader
 * with memory and disk caching. Tapping a cell shows the caption at the same index in the static
 * legenda list, or a warning when that caption is blank. Both static lists are shared state that
 * must already hold their entries when the activity is created, and legenda needs at least one
 * entry per url. A returned QR scan result is only logged, with an error alert when it is empty.
 */
package sigma2.android.carrega_imagem;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.util.ArrayList;
import java.util.List;

import sigma2.android.R;
import sigma2.android.utils.SigmaUtils;

public class ConsultaImagem extends AppCompatActivity {
	public static List<String> urls = new ArrayList<String>();
	public static List<String> legenda = new ArrayList<String>();
	Bitmap bmImg;
	public int posicao;
	private ImageLoader mImageLoader;
	public static int RESULT_QR_CODE = 0;

	GridView gridView;
	ImageView imageView;
	private Handler mHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.imagens_vinculadas);

		mHandler = new Handler();

		gridView = findViewById(R.id.gdvImagens);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				posicao = position;
				// The grid position indexes legenda directly, so a tap on a cell beyond the end of
				// legenda throws. trim() makes a caption made only of spaces count as missing.
				if (legenda.get(posicao).trim().isEmpty()){
					MensagemAlerta("Legenda", "NÃ£o hÃ¡ legendas cadastradas");
				}else{
					MensagemDialog("Legenda", legenda.get(posicao));
				}
			}
		});
		carregaDados();

	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// RESULT_QR_CODE is 0, and the result counts only when it comes back with RESULT_OK; the
		// scanned text is read from the "SCAN_RESULT" extra.
		if (requestCode == RESULT_QR_CODE && resultCode == RESULT_OK) {
			String resultado = data.getStringExtra("SCAN_RESULT");
			Log.i("",resultado);

			if (resultado.isEmpty()) {
				SigmaUtils.MensagemAlertaErro(this, "Erro ao ler o QRCode", "QRCode Vazio");
			} else {
				Log.d("Debugar", "huhu entrou aqui");

			}

		}
	}


	private void carregaDados(){
		// Placeholders cover three cases: an empty address, a failed load and a load still in
		// progress; finished images are kept both in memory and on disk.
		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
			.showImageForEmptyUri(R.drawable.empty)
			.showImageOnFail(R.drawable.fail)
			.showImageOnLoading(R.drawable.loading).cacheInMemory(true)
			.cacheOnDisk(true).build();

		// Each cache is capped at 50 * 1024 * 1024 = 52,428,800 bytes, and at most five images
		// download at the same time.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration
			.Builder(this)
			.defaultDisplayImageOptions(defaultOptions)
			.memoryCacheSize(50 * 1024 * 1024)
			.diskCacheSize(50 * 1024 * 1024)
			.threadPoolSize(5)
			.build();
		mImageLoader = ImageLoader.getInstance();
		mImageLoader.init(config);

		// Both flags set means image loading pauses while the grid is being scrolled and while it
		// is flinging, then resumes when it stops.
		PauseOnScrollListener listener = new PauseOnScrollListener(mImageLoader, true, true);
		// The adapter receives the shared static urls list itself, so the grid shows whatever that
		// list holds at this point.
		gridView.setAdapter(new AdapterGridView(this, urls,mImageLoader));
		gridView.setOnScrollListener(listener);
	}

	/**
	 * A plain dialog whose neutral "Ok" button only closes it; MensagemAlerta below differs only
	 * by adding the attention icon.
	 */
	public void MensagemDialog(String titulo, String mensagem) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(titulo);
		dialog.setMessage(mensagem);

		dialog.setNeutralButton("Ok", null);
		dialog.show();
	}

	public void MensagemAlerta(String titulo, String mensagem) {
		// cria o dialog na tela
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(titulo);
		dialog.setIcon(R.drawable.attention_dialog);
		dialog.setMessage(mensagem);
		dialog.setNeutralButton("Ok", null);
		dialog.show();
	}
}
