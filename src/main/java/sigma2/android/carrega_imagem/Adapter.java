/*
 * Fills a grid with one image for each Uri in the list, followed by one extra "add image" tile at
 * the end. getView reuses the recycled row, or inflates the icon layout when there is none. The
 * last position gets the fixed drawable. Every other position is loaded by Picasso, which gets the
 * Uri's string form when the Uri has no authority and the Uri itself otherwise.
 */
package sigma2.android.carrega_imagem;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import sigma2.android.R;

public class Adapter extends BaseAdapter {
	private Integer[] mThumbIds = {R.drawable.plus_adiciona_imagem};
	private Context mContext;
	private ArrayList<Uri> caminho;
	private final BitmapFactory.Options options = new BitmapFactory.Options();


	public final String LOGTAG = "carrega_imagem.Adapter";
	public Adapter(Context context,
		ArrayList<Uri> c) {
		// The list is stored by reference, so the grid size follows whatever the list holds when
		// getCount is next called.
		this.caminho = c;
		mContext = context;

	}

	@Override
	public int getCount() {

		// O item extra ao final é o botão de adicionar imagem
		return caminho.size() + 1;
	}

	@Override
	public Object getItem(int arg0) {

		return null;
	}

	@Override
	public long getItemId(int arg0) {

		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		ImageView imageView;

		if (row == null) {
			LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.icon_image, null);
		}
		imageView = row.findViewById(R.id.imageViewIcon);
		if (imageView != null) {
			// Only the extra slot counted by getCount matches this test; with 2 Uris, positions 0
			// and 1 show images and position 2 shows the add tile.
			if (position == caminho.size()) {
				imageView.setImageResource(mThumbIds[0]);
			}else{

				if (caminho.get(position).getAuthority() == null){
					 Picasso.with(imageView.getContext()).load(caminho.get(position).toString())
							.into(imageView);
				}else{
					Picasso.with(imageView.getContext()).load(caminho.get(position))
							.into(imageView);
				}

			}
		}
		return row;
	}
}
