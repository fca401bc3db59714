/*
 * Lists tags for picking one. It builds a server filter from codes passed in the launching intent
 * and loads pages from the server or from a cached offline list. It returns the chosen tag's code
 * and description to the caller. onCreate fills the inherited where filter before the base list
 * screen sets up, and both loaders create the TagAdapter on the first data and append to it after
 * that. Delete asks the server first and removes the row only when the server confirms, while edit
 * opens ActivityCadastroTag with the tag.
 */
package sigma2.android.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import sigma2.android.R;
import sigma2.android.SigmaApplication;
import sigma2.android.adapter.TagAdapter;
import sigma2.android.cadastros_basicos.ActivityCadastroTag;
import sigma2.android.model.Tag;
import sigma2.android.service.CustomCallbackHandler;
import sigma2.android.service.RetrofitClient;
import sigma2.android.service.SigmaResponse;

public class TagActivity extends ListEntityActivity {

	public static final String KEY_CODIGO = "TAG_CODIGO";
	public static final String KEY_DESC = "TAG_DESCRI";

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Each optional code in the intent adds a "KEY:value" pair, joined by ";" in the order
		// machine, department, sector, cell, process; for example MAQ_CODIGO "M1" and SET_CODIGO
		// "S2" give "MAQ_CODIGO:M1;SET_CODIGO:S2".
		if(getIntent() != null && getIntent().hasExtra("MAQ_CODIGO")){
			where = "MAQ_CODIGO:" + getIntent().getStringExtra("MAQ_CODIGO");
		}

		if(getIntent() != null && getIntent().hasExtra("DEP_CODIGO")){
			if( where != null && !where.isEmpty())
				where += ";";
			where += "DEP_CODIGO:" + getIntent().getStringExtra("DEP_CODIGO");
		}

		if(getIntent() != null && getIntent().hasExtra("SET_CODIGO")){
			if( where != null && !where.isEmpty())
				where += ";";
			where += "SET_CODIGO:" + getIntent().getStringExtra("SET_CODIGO");
		}

		if(getIntent() != null && getIntent().hasExtra("CEL_CODIGO")){
			if( where != null && !where.isEmpty())
				where += ";";
			where += "CEL_CODIGO:" + getIntent().getStringExtra("CEL_CODIGO");
		}

		if(getIntent() != null && getIntent().hasExtra("PROC_CODIG")){
			if( where != null && !where.isEmpty())
				where += ";";
			where += "PROC_CODIG:" + getIntent().getStringExtra("PROC_CODIG");
		}

		// With no codes passed, the filter ends as an empty string rather than null.
		if(where == null)
			where = "";

		// The filter is complete before the base class's onCreate runs, so its setup already sees
		// it.
		super.onCreate(savedInstanceState);
		super.setLabel(SigmaApplication.getEntityLabel(KEY_CODIGO));
	}

	@Override
	void selectLoadData(String search) {

		super.changeStatusFilter();

		// Asks the server for the current page of tags matching the search text and the filter,
		// sorted ascending and limited to the listed columns.
		Call<SigmaResponse<List<Tag>>> call = RetrofitClient.connect().getTags("TAG_CODIGO,TAG_DESCRI,MAQ_CODIGO,CEL_CODIGO,PROC_CODIG,SET_CODIGO,DEP_CODIGO", search, where, "ASC", 10, page);

		call.enqueue(new CustomCallbackHandler<SigmaResponse<List<Tag>>>(TagActivity.this) {

			@Override
			protected void onRequestDone() {
			}

			@Override
			protected String onSuccess(SigmaResponse<List<Tag>> response) {
				changeStatusFilter();
				onDataLoaded();

				if (response != null) {
					if (response.data.size() > 0) {
						// The first non-empty page creates the adapter; later pages are appended,
						// so rows build up as pages arrive.
						if (adapter == null) {
							adapter = new TagAdapter(response.data, TagActivity.this);
							listView.setAdapter(adapter);
						} else {
							adapter.addAll(response.data);
							adapter.notifyDataSetChanged();
						}
					} else {
						// An empty first page means nothing exists for this filter; a picker
						// closes unless the user is searching (an empty result is normal there).
						if (page == 1) {
							Toast.makeText(TagActivity.this, getResources().getString(R.string.msgTelaAberturaDeSSNaoHaInformacoesCadastradas, label), Toast.LENGTH_LONG).show();
							if (!isOnSearch && getCallingActivity() != null) {
								finish();
							}
						}
					}
				}
				return null;
			}
		});
	}

	@Override
	void loadDataOffline() {
		ArrayList<Tag> list = SigmaApplication.prefs.getOfflineList("OFFLINE_LISTTAGS");

		// An empty cache shows a dialog whose OK closes the screen; the code below still runs and
		// attaches the empty list in the meantime.
		if (list.size() == 0) {
			new AlertDialog.Builder(this)
					.setTitle("Sigma Android")
					.setMessage("Nenhum item encontrado! Tente sincronizar os dados em uma rede móvel ou wi-fi antes de usar o modo offline")
					.setPositiveButton(R.string.button_ok, (dialog, which) -> finish()).show();
		}

		changeStatusFilter();
		onDataLoaded();

		if (adapter == null) {
			adapter = new TagAdapter(list, TagActivity.this);
			listView.setAdapter(adapter);
		} else {
			adapter.addAll(list);
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	void onListItemClick(int adapterPosition) {

		// A tap picks an item only when the screen was opened for a result, and otherwise does
		// nothing; the code and description go back under AberturaDeSSActivity's keys.
		if (getCallingActivity() != null) {

			Tag tag = (Tag) adapter.getItem(adapterPosition);

			Intent it = new Intent();

			it.putExtra(AberturaDeSSActivity.SELECT_ENTITY_CODE, tag.TAG_CODIGO);
			it.putExtra(AberturaDeSSActivity.SELECT_ENTITY_DESCRIPTION, tag.TAG_DESCRI);

			setResult(RESULT_OK, it);
			finish();
		}
	}

	@Override
	void onClickDelete(int adapterPosition) {

		// The tag is held final so the callback removes this exact object, not whatever sits at
		// that position when the reply arrives.
		final Tag tag = (Tag) adapter.getItem(adapterPosition);

		if (tag == null)
			return;

		Call<SigmaResponse> call = RetrofitClient.connect().deleteTag(tag.TAG_CODIGO);

		call.enqueue(new CustomCallbackHandler<SigmaResponse>(TagActivity.this) {

			@Override
			protected void onRequestDone() {
			}

			@Override
			protected String onSuccess(SigmaResponse response) {

				// A failed or null reply leaves the row in place.
				if (response != null && response.isSuccess()) {

					Toast.makeText(TagActivity.this, "Excluído com sucesso!", Toast.LENGTH_SHORT).show();

					adapter.remove(tag);
					adapter.notifyDataSetChanged();
				}
				return null;
			}
		});
	}

	@Override
	void onClickUpdate(int adapterPosition) {

		Tag bem = (Tag) adapter.getItem(adapterPosition);

		Intent intent = new Intent(TagActivity.this, ActivityCadastroTag.class);

		intent.putExtra("model", bem);
		startActivity(intent);
	}

	@Override
	protected void onResume(){

		super.onResume();

		// A launching intent carrying a "tag" extra makes the screen close as soon as it resumes.
		if(getIntent().hasExtra("tag")){

			getIntent().getStringExtra("tag");

			finish();
		}
	}


	/**
	 * The Ok button has no listener, so it only dismisses the dialog.
	 */
	public void MensagemAlerta(String titulo, String mensagem){

		AlertDialog.Builder alerta = new AlertDialog.Builder(TagActivity.this);

		alerta.setTitle(titulo);
		alerta.setMessage(mensagem);
		alerta.setNeutralButton("Ok",null);
		alerta.show();
	}
}
