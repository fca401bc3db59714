/*
 * Backs a grid with the assets of one checklist. Each cell is inflated only when none is reused,
 * then gets the asset's code type, description, a done or pending label and a background color,
 * all chosen by isChecked. Because every bind sets all four, a recycled cell never keeps an
 * earlier asset's values.
 */
package sigma2.android.check_list;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import sigma2.android.R;
import sigma2.android.model.ChecklistDetail;

/**
 * Grid cells of a checklist's assets: the asset's code and description, green and "done" when
 * isChecked, amber and "pending" otherwise.
 */
public class GridCheckListAdapter extends BaseAdapter {

    private final Context context;
    /**
     * The list is kept by reference, so changes to an asset's isChecked appear after
     * notifyDataSetChanged.
     */
    private final List<ChecklistDetail.Ativo> ativos;

    public GridCheckListAdapter(Context context, List<ChecklistDetail.Ativo> ativos) {
        this.context = context;
        this.ativos = ativos;
    }

    @Override
    public int getCount() {
        return ativos.size();
    }

    @Override
    public ChecklistDetail.Ativo getItem(int position) {
        return ativos.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so it follows the list order rather than the asset.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled cell is reused; only a fresh one is inflated.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_grid_check_list, parent, false);
        }
        // Both the status text and the background are set for each branch, which matters because a
        // reused cell may have shown the other state.
        ChecklistDetail.Ativo ativo = getItem(position);
        ((TextView) convertView.findViewById(R.id.txtAtivoCodigo)).setText(ativo.CODIGO_TIPO);
        ((TextView) convertView.findViewById(R.id.txtAtivoDescricao)).setText(ativo.DESCRICAO);
        ((TextView) convertView.findViewById(R.id.txtAtivoStatus))
                .setText(ativo.isChecked ? R.string.ativo_concluido : R.string.ativo_pendente);
        convertView.setBackgroundColor(Color.parseColor(ativo.isChecked ? "#A5D6A7" : "#FFE082"));
        return convertView;
    }
}
