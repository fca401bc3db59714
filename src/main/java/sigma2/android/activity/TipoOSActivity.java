/*
 * Lists work order types page by page from the server, or from a cached list when offline. It
 * returns the tapped type's code and description to a caller that opened it for a result. The
 * selectLoadData callback and loadDataOffline both create the TipoOsAdapter once and append to it
 * after that, while edit and delete do nothing here.
 */
package sigma2.android.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import java.util.List;

import retrofit2.Call;
import sigma2.android.R;
import sigma2.android.SigmaApplication;
import sigma2.android.adapter.TipoOsAdapter;
import sigma2.android.model.TipoOs;
import sigma2.android.service.CustomCallbackHandler;
import sigma2.android.service.RetrofitClient;
import sigma2.android.service.SigmaResponse;

public class TipoOSActivity extends ListEntityActivity {

	public static final String KEY_CODIGO = "TIP_OS_COD";
	public static final String KEY_DESC = "TIP_OS_DES";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setLabel(SigmaApplication.getEntityLabel(KEY_CODIGO));
	}

	@Override
	void selectLoadData(String search) {
		super.changeStatusFilter();
		
		// No filter is sent, only the search text, with a request for the current page sorted
		// ascending.
		Call<SigmaResponse<List<TipoOs>>> call = RetrofitClient.connect().getTipoOs("TIP_OS_COD, TIP_OS_DES", search, "", "ASC", 10, page);
		call.enqueue(new CustomCallbackHandler<SigmaResponse<List<TipoOs>>>(TipoOSActivity.this) {
			@Override
			protected void onRequestDone() {
			}
			
			@Override
			protected String onSuccess(SigmaResponse<List<TipoOs>> result) {
				changeStatusFilter();
				if (result != null){
					// Only an empty first page shows the no-data message; the screen stays open.
					if (result.data.size() > 0){
						if(adapter==null){
							adapter = new TipoOsAdapter(result.data, TipoOSActivity.this);
							listView.setAdapter(adapter);
						}else{
							adapter.addAll(result.data);
							adapter.notifyDataSetChanged();
						}
					} else if (page == 1) {
						Toast.makeText(TipoOSActivity.this, getResources().getString(R.string.msgTelaAberturaDeSSNaoHaInformacoesCadastradas, label), Toast.LENGTH_LONG).show();
					}
					// onDataLoaded runs after the adapter is updated and only when a reply
					// arrived.
					onDataLoaded();
				}
				return null;
			}
		});
	}

	@Override
	void loadDataOffline() {
		List<TipoOs> list = SigmaApplication.prefs.getOfflineList("OFFLINE_LISTTIPOOS");

		// An empty cache shows a dialog whose OK closes the screen, while the empty list is still
		// attached below.
		if (list.size() == 0) {
			new AlertDialog.Builder(this)
					.setTitle("Sigma Android")
					.setMessage("Nenhum item encontrado! Tente sincronizar os dados em uma rede móvel ou wi-fi antes de usar o modo offline")
					.setPositiveButton(R.string.button_ok, (dialog, which) -> finish()).show();
		}

		changeStatusFilter();
		onDataLoaded();

		if(adapter==null){
			adapter = new TipoOsAdapter(list, TipoOSActivity.this);
			listView.setAdapter(adapter);
		}else{
			adapter.addAll(list);
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	void onListItemClick(int position) {
		TipoOs tipo = (TipoOs) adapter.getItem(position);
		// The caller gets the result only when the item exists and the screen was opened for a
		// result; otherwise a tap does nothing.
		if (tipo != null && getCallingActivity() != null) {
			Intent it = new Intent();
			it.putExtra(AberturaDeSSActivity.SELECT_ENTITY_CODE, tipo.TIP_OS_COD);
			it.putExtra(AberturaDeSSActivity.SELECT_ENTITY_DESCRIPTION, tipo.TIP_OS_DES);

			setResult(RESULT_OK, it);
			finish();
		}
	}

	/**
	 * Work order types cannot be edited or deleted from this list.
	 */
	@Override
	void onClickUpdate(int position) {
	}

	@Override
	void onClickDelete(int position) {
	}
}
