/*
 * Feeds a RecyclerView with one ImageView per Image in the list it is given, loading each from the
 * server with Picasso and showing loading and failure drawables in the meantime. Taps go to the
 * listener passed in, which receives the Image itself rather than its position.
 */
package sigma2.android.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.util.List;

import sigma2.android.R;
import sigma2.android.SigmaApplication;
import sigma2.android.model.Image;

/**
 * Grid of the images attached to an SS or OS, downloaded from the server (domain + CAMINHO); a tap
 * hands the image to the listener.
 */
public class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.ViewHolder> {

    public interface OnImageClickListener {
        void onImageClick(Image image);
    }

    /**
     * Held by reference: the item count and binding read this list directly, so later changes to
     * it only appear after a notify call.
     */
    private final List<Image> imagens;
    private final OnImageClickListener listener;

    public ImageAdapter(List<Image> imagens, OnImageClickListener listener) {
        this.imagens = imagens;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_imagem, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final Image image = imagens.get(position);
        // The server keeps Windows-style paths: "a\\b.jpg" is served as domain + "a/b.jpg".
        String url = SigmaApplication.domain + image.CAMINHO.replace("\\", "/");
        Picasso.with(holder.imagem.getContext()).load(url)
                .placeholder(R.drawable.loading)
                .error(R.drawable.fail)
                .into(holder.imagem);
        // The listener is set again on every bind, so a recycled holder always reports the image
        // it is currently showing.
        holder.imagem.setOnClickListener(v -> listener.onImageClick(image));
    }

    @Override
    public int getItemCount() {
        return imagens.size();
    }

    /**
     * Caches the ImageView lookup so binding does not search the row view again.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView imagem;

        ViewHolder(View itemView) {
            super(itemView);
            imagem = (ImageView) itemView.findViewById(R.id.itemImagem);
        }
    }
}
