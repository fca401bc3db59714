/*
 * Fills the cell list by reusing the stock ArrayAdapter row and replacing its text with code and
 * description.
 */
package sigma2.android.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import sigma2.android.R;
import sigma2.android.model.Celula;

/**
 * Rows of the cell picker: "code - description".
 */
public class CelulaAdapter extends ArrayAdapter<Celula> {

    public CelulaAdapter(List<Celula> lista, Context context) {
        super(context, R.layout.item_entidade, R.id.txtEntidade, lista);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The base view is inflated or recycled with the item's default text and overwritten right
        // below, so code 4 with description Y shows "4 - Y".
        View view = super.getView(position, convertView, parent);
        Celula item = getItem(position);
        ((TextView) view.findViewById(R.id.txtEntidade)).setText(item.CEL_CODIGO + " - " + item.CEL_DESCRICAO);
        return view;
    }
}
