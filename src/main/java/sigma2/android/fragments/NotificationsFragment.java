/*
 * Builds the notification list once, when the view is created, from SigmaApplication.prefs. An
 * ArrayAdapter over simple_list_item_2 overrides getView to put the title in the first line and
 * the body, plus the date if there is one, in the second. Notifications that arrive while the view
 * is shown appear only after the view is built again.
 */
package sigma2.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.List;

import sigma2.android.R;
import sigma2.android.SigmaApplication;
import sigma2.android.model.SigmaNotification;

/**
 * Lists the push notifications kept in the preferences (newest first), with a notice when there
 * are none.
 */
public class NotificationsFragment extends Fragment {

    public static NotificationsFragment newInstance() {
        return new NotificationsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notifications, container, false);

        // The order is whatever getNotifications returns; the adapter does not sort.
        List<SigmaNotification> notificacoes = SigmaApplication.prefs.getNotifications();
        ListView lista = (ListView) view.findViewById(R.id.listNotificacoes);
        // The empty view takes the list's place when the notification list has no items.
        lista.setEmptyView(view.findViewById(R.id.txtSemNotificacoes));
        // text1 is passed so super.getView can bind toString there; getView then overwrites that
        // text with the title.
        lista.setAdapter(new ArrayAdapter<SigmaNotification>(requireContext(), android.R.layout.simple_list_item_2, android.R.id.text1, notificacoes) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // super.getView reuses convertView when it can, so both text fields are set every
                // time to clear old values.
                View linha = super.getView(position, convertView, parent);
                SigmaNotification notificacao = getItem(position);
                ((TextView) linha.findViewById(android.R.id.text1)).setText(notificacao.title);
                // With no date the second line is just the body; otherwise the date follows on a
                // new line, giving two lines in text2.
                String detalhe = notificacao.date == null ? notificacao.body : notificacao.body + "\n" + notificacao.date;
                ((TextView) linha.findViewById(android.R.id.text2)).setText(detalhe);
                return linha;
            }
        });
        return view;
    }
}
