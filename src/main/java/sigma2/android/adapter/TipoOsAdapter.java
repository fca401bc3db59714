/*
 * Fills the work order type list by reusing the stock ArrayAdapter row and replacing its text with
 * code and description.
 */
package sigma2.android.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import sigma2.android.R;
import sigma2.android.model.TipoOs;

/**
 * Rows of the work order type picker: "code - description".
 */
public class TipoOsAdapter extends ArrayAdapter<TipoOs> {

    public TipoOsAdapter(List<TipoOs> lista, Context context) {
        super(context, R.layout.item_entidade, R.id.txtEntidade, lista);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The base view is inflated or recycled with default text and then overwritten, so code 1
        // with description Q shows "1 - Q".
        View view = super.getView(position, convertView, parent);
        TipoOs item = getItem(position);
        ((TextView) view.findViewById(R.id.txtEntidade)).setText(item.TIP_OS_COD + " - " + item.TIP_OS_DES);
        return view;
    }
}
