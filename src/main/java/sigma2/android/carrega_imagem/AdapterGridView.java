/*
 * Backs a grid with a list of image address strings. Each cell is inflated from a layout only when
 * the grid has none to reuse, and on every bind the given ImageLoader fills its ImageView from the
 * address at that position.
 */
package sigma2.android.carrega_imagem;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import sigma2.android.R;

/**
 * Grid adapter of image addresses: each cell shows one URL, loaded by universal-image-loader.
 */
public class AdapterGridView extends BaseAdapter {

    private final Context context;
    private final List<String> urls;
    private final ImageLoader imageLoader;

    public AdapterGridView(Context context, List<String> urls, ImageLoader imageLoader) {
        this.context = context;
        // The list is kept by reference, so changes to it appear after notifyDataSetChanged.
        this.urls = urls;
        this.imageLoader = imageLoader;
    }

    @Override
    public int getCount() {
        return urls.size();
    }

    @Override
    public Object getItem(int position) {
        return urls.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so an item's id shifts when items before it are added or
        // removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled cell is reused as is; only a fresh one is inflated.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.adapter_grid_view_item, parent, false);
        }
        ImageView imageView = convertView.findViewById(R.id.adapterGridViewImagem);
        // The loader is called on every bind, so a recycled ImageView is given the address for its
        // new position.
        imageLoader.displayImage(urls.get(position), imageView);
        return convertView;
    }
}
