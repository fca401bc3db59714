package sigma2.android.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.List;

import sigma2.android.R;
import sigma2.android.model.Ss;
import sigma2.android.service.CustomCallbackHandler;
import sigma2.android.service.RetrofitClient;
import sigma2.android.service.SigmaResponse;

/**
 * List of service requests (tab of ControleAbasSS) with search and paging; a tap opens the SS in
 * SSDetailsActivity. The list is read again when the tab comes back.
 */
public class ConsultaSSActivity extends AppCompatActivity {

    private static final int LIMITE = 20;

    private String busca = "";
    private int page = 1;
    private boolean carregando = false;
    private boolean fimDaLista = false;
    private boolean primeiraCargaFeita = false;
    /** Counts the list (re)starts; an answer of an earlier one is ignored. */
    private int geracao = 0;

    private SsAdapter adapter;
    private ProgressBar carregandoView;
    private TextView vazioView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_consulta_ss);

        carregandoView = findViewById(R.id.consultaSsCarregando);
        vazioView = findViewById(R.id.consultaSsVazio);

        ListView lista = findViewById(R.id.consultaSsLista);
        adapter = new SsAdapter(this);
        lista.setAdapter(adapter);
        lista.setOnItemClickListener((parent, view, position, id) -> {
            Intent intent = new Intent(this, SSDetailsActivity.class);
            intent.putExtra("model", adapter.getItem(position));
            startActivity(intent);
        });
        BuscaPaginada.liga(this, lista, findViewById(R.id.consultaSsBusca), () -> !carregando && !fimDaLista,
                () -> {
                    page++;
                    carregaPagina();
                },
                texto -> {
                    busca = texto;
                    recarregar();
                });

        recarregar();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // An SS may have been edited or approved from its details.
        if (primeiraCargaFeita) {
            recarregar();
        }
        primeiraCargaFeita = true;
    }

    private void recarregar() {
        geracao++;
        adapter.clear();
        page = 1;
        fimDaLista = false;
        carregaPagina();
    }

    private void carregaPagina() {
        final int pedido = geracao;
        carregando = true;
        carregandoView.setVisibility(View.VISIBLE);
        vazioView.setVisibility(View.GONE);

        RetrofitClient.connect().getSS(LIMITE, page, "", busca)
                .enqueue(new CustomCallbackHandler<SigmaResponse<List<Ss>>>(this) {
                    @Override
                    protected String onSuccess(SigmaResponse<List<Ss>> response) {
                        if (pedido != geracao) {
                            return null;
                        }
                        if (response == null || response.data == null) {
                            fimDaLista = true;
                            RetrofitClient.showCommunicationErrorMessage(ConsultaSSActivity.this);
                            return null;
                        }
                        if (!response.isSuccess()) {
                            fimDaLista = true;
                            RetrofitClient.showServerError(ConsultaSSActivity.this, response.getErrorDescription());
                            return null;
                        }
                        adapter.addAll(response.data);
                        fimDaLista = response.data.size() < LIMITE;
                        return null;
                    }

                    @Override
                    public void onFailure(retrofit2.Call<SigmaResponse<List<Ss>>> call, Throwable t) {
                        // A failed page is not asked again by scrolling.
                        if (pedido == geracao) {
                            fimDaLista = true;
                        }
                        super.onFailure(call, t);
                    }

                    @Override
                    protected void onRequestDone() {
                        if (pedido != geracao) {
                            return;
                        }
                        carregando = false;
                        carregandoView.setVisibility(View.GONE);
                        vazioView.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
                    }
                });
    }

    /** One row per SS: code, description, and opening date with the approval status. */
    private static class SsAdapter extends ArrayAdapter<Ss> {

        SsAdapter(Context context) {
            super(context, R.layout.item_consulta_ss);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_consulta_ss, parent, false);
            }
            Ss ss = getItem(position);
            ((TextView) convertView.findViewById(R.id.itemConsultaSsCodigo)).setText("SS " + ss.SS_CODIGO);
            ((TextView) convertView.findViewById(R.id.itemConsultaSsDescricao)).setText(ss.SS_DESCRIC != null ? ss.SS_DESCRIC : "");
            String info = ss.DATA != null ? ss.DATA : "";
            String situacao = situacao(ss.APROVADO);
            if (!situacao.isEmpty()) {
                info += (info.isEmpty() ? "" : " - ") + situacao;
            }
            ((TextView) convertView.findViewById(R.id.itemConsultaSsInfo)).setText(info);
            return convertView;
        }

        /** APROVADO: "P" pending, "S" approved, "N" rejected. */
        private String situacao(String aprovado) {
            if ("P".equalsIgnoreCase(aprovado)) {
                return getContext().getString(R.string.consultaSsPendente);
            } else if ("S".equalsIgnoreCase(aprovado)) {
                return getContext().getString(R.string.consultaSsAprovada);
            } else if ("N".equalsIgnoreCase(aprovado)) {
                return getContext().getString(R.string.consultaSsReprovada);
            }
            return "";
        }
    }
}
