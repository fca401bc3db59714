/*
 * Main menu screen after login: it hosts the home menu fragment in a drawer layout and routes each
 * menu choice to another activity after a permission check. On create and resume it logs the user
 * out if the stored login day is not today, and it sends the user to database selection when no
 * subdomain is set. At start it loads the OS form configuration once per process, which needs the
 * loader view bound first. A sync action uploads OSs created offline and caches many server lists
 * in preferences for offline use. A back-stack listener switches the toolbar between drawer icon
 * and up arrow.
 */
package sigma2.android.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import okhttp3.MultipartBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;

import sigma2.android.NetworkChangeReceiver;
import sigma2.android.R;
import sigma2.android.SigmaApplication;
import sigma2.android.abas.ControleAbasSS;
import sigma2.android.cadastros_basicos.ActivityCadastrosBasicosIndex;
import sigma2.android.check_list.ListaCheckListActivity;
import sigma2.android.fragments.HomeFragment;
import sigma2.android.fragments.NotificationsFragment;
import sigma2.android.model.Cad_paradafunc;
import sigma2.android.model.Celula;
import sigma2.android.model.CentroDeCusto;
import sigma2.android.model.Departamento;
import sigma2.android.model.Equipamento;
import sigma2.android.model.Etapa;
import sigma2.android.model.Funcionario;
import sigma2.android.model.HorasTrab;
import sigma2.android.model.Maquina;
import sigma2.android.model.OpenSSConfig;
import sigma2.android.model.Os;
import sigma2.android.model.Peca;
import sigma2.android.model.Prioridade;
import sigma2.android.model.Processo;
import sigma2.android.model.ServicoPadrao;
import sigma2.android.model.Setor;
import sigma2.android.model.Sintoma;
import sigma2.android.model.Tag;
import sigma2.android.model.TipoOs;
import sigma2.android.model.Usuario;
import sigma2.android.model.WorkOffline;
import sigma2.android.qrcode.MenuQRCodeActivity;
import sigma2.android.qrcode.QrCodeReaderActivity;
import sigma2.android.service.CustomCallbackHandler;
import sigma2.android.service.RetrofitClient;
import sigma2.android.service.SigmaResponse;
import sigma2.android.service.SigmaService;
import sigma2.android.utils.DetectInactivity;
import sigma2.android.utils.PermissoesChecker;
import sigma2.android.utils.PreferencesManager;
import sigma2.android.utils.SigmaUtils;

/**
 * Implements the home fragment's menu callbacks, so each on-click method below runs when the
 * matching option in HomeFragment is chosen.
 */
public class MainActivity extends AppCompatActivity implements HomeFragment.OnMainMenuInteractionListener {

    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Request code passed to startActivityForResult when the QR reader opens; onActivityResult
     * matches on it to forward the scanned code.
     */
    public static final int REQUEST_SCAN_QR_CODE = 1997;
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle actionBarDrawerToggle;
    /**
     * Counts back presses on the home screen: 0 shows a warning toast, 1 lets the activity close.
     * It is never reset here, so after the first warning any later back press at home closes the
     * screen.
     */
    private int logoutCount = 0;
    /**
     * Progress overlay toggled by showLoader and hideLoader around network loads; it must be bound
     * in onCreate before loadSystemParams runs.
     */
    private View mainLoader;
    /**
     * Phrases a speech result is checked against in verExistePalavra; filled once in onCreate.
     */
    private final ArrayList<String> palavras = new ArrayList<>();

    private FragmentManager.OnBackStackChangedListener backStackChangedListener =
            new FragmentManager.OnBackStackChangedListener() {
                @Override
                public void onBackStackChanged() {
                    // With an empty back stack the drawer icon is shown; once a fragment such as
                    // notifications is pushed, the toggle shows the up arrow, whose click is
                    // routed to onBackPressed in onCreate.
                    int count = getSupportFragmentManager().getBackStackEntryCount();
                    actionBarDrawerToggle.setDrawerIndicatorEnabled(count == 0);
                }
            };

    //CHANGEREceiver
    private NetworkChangeReceiver receiver = new NetworkChangeReceiver();
    /**
     * Page index sent with every list request in the sync; it stays 1 in this class.
     */
    protected int page = 1;
    /**
     * Used as the page size for the sync list requests, so page 1 is asked to hold the whole list
     * in one response.
     */
    private int limit = 1000000000;

    /**
     * Request code under which onActivityResult reads a speech recognition result.
     */
    protected static final int RESULT_SPEECH = 1;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_main);
        // Starts the inactivity watch as soon as the screen exists; onPause stops it and onResume
        // starts it again.
        DetectInactivity.initDetectInactivity(MainActivity.this);

        Log.d("NetworkChangeReceiver" ,"no onCreate do MainActivity.class");

        // The same-day check runs only when a login day was stored. Dates are compared as text in
        // the form day/month/year, where the day is two digits and the month has no leading zero,
        // so the stored value must use this same pattern to match.
        if(!SigmaApplication.prefs.load(PreferencesManager.LAST_DAY_LOGIN).isEmpty()){
            SimpleDateFormat df = new SimpleDateFormat("dd/M/yyyy", Locale.getDefault());
            Calendar calendar = Calendar.getInstance();
            String currentDate = df.format(calendar.getTime());

            // Verificando se o usuario entrou no app no mesmo dia
            if(!SigmaApplication.prefs.load(PreferencesManager.LAST_DAY_LOGIN).equals(currentDate))
            {
                // A login from an earlier day ends the session; the return skips the rest of setup
                // because logout already finishes this activity.
                logout();
                receiver = null; // never registered: onDestroy leaves it alone
                return;
            }
        }

        // Sera que tem sub dominio?
        if (!SigmaApplication.verifyDomain(this)) {
            // Without a subdomain the user is sent to choose a database, yet setup below still
            // runs for this instance.
            startActivity(new Intent(this, ChooseDatabaseActivity.class));
        }
        else {

            // Fetches the Firebase instance token asynchronously and, when a connection exists,
            // sends it with the current user to the server; the reply is only printed and errors
            // while building the call are only logged.
            FirebaseInstanceId.getInstance(FirebaseApp.getInstance()).getInstanceId().addOnSuccessListener(instanceIdResult -> {
                String newToken = instanceIdResult.getToken();
              if (SigmaUtils.verificaConexao(this)) {
                  try {
                      RetrofitClient.connect().fcmid(SigmaApplication.usuarioCorrente, newToken).enqueue(new CustomCallbackHandler<SigmaResponse>(MainActivity.this) {
                          @Override
                          protected String onSuccess(SigmaResponse sigmaResponse) {
                              System.out.println(sigmaResponse);
                              return null;
                          }

                          @Override
                          protected void onRequestDone() {

                          }
                      });
                  } catch (Exception e) {
                      Log.d("teste", e.getMessage());
                  }
              }
            });
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Home is shown as an up-style button; the drawer toggle created below decides whether it
        // draws the drawer icon or the back arrow.
        getSupportActionBar().setDisplayShowHomeEnabled(true); // show home button instead of logo
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mDrawerLayout = findViewById(R.id.appDrawer);
        mainLoader = findViewById(R.id.mainLoader);

        // The toggle is built only when an action bar exists, and the back-stack listener relies
        // on it being non-null.
        if (getSupportActionBar() != null) {
            actionBarDrawerToggle = new ActionBarDrawerToggle(
                    this, mDrawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);

            mDrawerLayout.setDrawerListener(actionBarDrawerToggle);
            // This click listener is used only while the drawer indicator is disabled, that is
            // while a fragment sits on the back stack, so the arrow behaves like the back key.
            actionBarDrawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MainActivity.this.onBackPressed();
                }
            });

            // Syncs the toggle icon with the drawer's current open or closed state.
            actionBarDrawerToggle.syncState();
        }

        // Registered here and removed in onDestroy so the listener does not outlive the activity.
        getSupportFragmentManager().addOnBackStackChangedListener(backStackChangedListener);

        // Populando array com as palavras que poderao ser reconhecidas no speech
        palavras.add(getResources().getString(R.string.solicitation));
        // Entries mix translated resource strings with literal Portuguese phrases;
        // verExistePalavra accepts a result contained in any of them.
        palavras.add("ss");
        palavras.add(getResources().getString(R.string.solicitationOfService));
        palavras.add(getResources().getString(R.string.orderOfService));
        palavras.add("os");
        palavras.add("indicadores e kpis");
        palavras.add("indicadores");
        palavras.add("qr code");
        palavras.add(getResources().getString(R.string.update));
        palavras.add("atualizar");
        palavras.add("ficha tecnica");
        palavras.add(getResources().getString(R.string.schedules));
        palavras.add("pendencias");
        palavras.add("tendencias");
        palavras.add("abrir ss");
        palavras.add("abrir sms");
        // The home fragment replaces the container without being pushed to the back stack, so it
        // is the root that back presses return to.
        openHome();
        // Needs mainLoader, bound above, because it shows the loader first.
        loadSystemParams();

        // Listens for connectivity broadcasts while this activity lives; the receiver is
        // unregistered in onDestroy unless the early logout path cleared it.
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        super.registerReceiver(receiver, filter);

        super.onUserLeaveHint();

        // Listar os das offlines salvas em preferences
        List<Os> osOfflineList = SigmaApplication.prefs.getOsOffline();
        // Only logs the OSs kept in preferences for offline work, one line each, plus their count
        // below.
        if(osOfflineList.size() > 0){
            for(Os os: osOfflineList){
                Log.i("os offlines....", os.toString());
            }
        }
        Log.d("teste", "OFFLINE OSs length:  " + osOfflineList.size());
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("NetworkChangeReceiver" ,"no onResume do MainActivity.class");
        // Restarts the inactivity watch that onPause stopped.
        DetectInactivity.initDetectInactivity(MainActivity.this);

        // Opens the notifications fragment when launched with open_notifications set, once per
        // launch: the extra is removed after use.
        if(getIntent().getExtras() != null && getIntent().getExtras().getBoolean("open_notifications")) {
            getIntent().removeExtra("open_notifications");
            openNotifications();
        }

        // Verificando o subdominio novamente
        if (!SigmaApplication.verifyDomain(this)) {
            // Rechecked on every resume, so returning without a subdomain opens database selection
            // again.
            startActivity(new Intent(this, ChooseDatabaseActivity.class));
        }

        // Repeats the onCreate day check so a screen left open past midnight logs out on its next
        // resume; here logout is the last step, so no early return is needed.
        if(!SigmaApplication.prefs.load(PreferencesManager.LAST_DAY_LOGIN).isEmpty()){
            SimpleDateFormat df = new SimpleDateFormat("dd/M/yyyy", Locale.getDefault());
            Calendar calendar = Calendar.getInstance();
            String currentDate = df.format(calendar.getTime());

            // Verificando se o usuario entrou no app no mesmo dia
            if(!SigmaApplication.prefs.load(PreferencesManager.LAST_DAY_LOGIN).equals(currentDate))
            {
                logout();
            }
        }

    }

    /**
     * Returns true when any catalogued phrase contains the given text as a substring, so a partial
     * match counts: "ss" is found inside "abrir ss", and "indicadores" matches both its own entry
     * and "indicadores e kpis". An empty list yields false.
     */
    private boolean verExistePalavra(String palavra){
        boolean fraseOuPalavraExiste = false;

        for (String p : palavras){
            if(p.contains(palavra)){
                fraseOuPalavraExiste = true;
                break;
            }
            else{
                fraseOuPalavraExiste = false;
            }
        }
        return fraseOuPalavraExiste;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the inactivity timer while the screen is not in front so it cannot fire in the
        // background.
        DetectInactivity.stopHandler();
        Log.d("NetworkChangeReceiver" ,"no onPause do MainActivity.class");

    }

    @Override
    public void onBackPressed() {

        // Back first closes an open drawer; only with the drawer closed does it pop fragments or
        // leave.
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) { // DRAWER IS OPEN
            mDrawerLayout.closeDrawer(GravityCompat.START);
        } else {

            int count = getSupportFragmentManager().getBackStackEntryCount();

            // With no fragment on the back stack this is the home menu, where the first press
            // warns and a later press finishes the activity through the default back handling.
            if (count == 0) { // HOME SCREEN
                if (logoutCount == 0) {
                    Toast.makeText(this, getString(R.string.press_again_to_logout), Toast.LENGTH_LONG).show();
                    logoutCount++;
                } else if (logoutCount == 1) {
                    super.onBackPressed();
                }
            } else {
                // Rebuilds the options menu before popping the top fragment, such as
                // notifications, back to home.
                invalidateOptionsMenu();
                getSupportFragmentManager().popBackStack();
            }
        }
    }

    private void logout() {
        // Clears the session through the application class, then opens database selection in a
        // fresh task; CLEAR_TASK with NEW_TASK removes this and any other activity of the task
        // before finish runs.
        SigmaApplication.logout(this);
        Intent intent = new Intent(this, ChooseDatabaseActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        super.finish();
    }

    /**
     * Decides which OS screen to open. A locally saved offline work wins and opens the started OS
     * with its osId. Otherwise, online, the server's worked-hours record is asked: data present
     * opens that OS as started, anything else opens the OS list. Offline with no saved work goes
     * straight to the list.
     */
    public void checkWorkingStatus() {
        showLoader();
        WorkOffline workOffline = SigmaApplication.getCurrentOfflineWork();
        Log.d("teste", "===> workoffline: " + workOffline);

        if (workOffline != null) {
            Log.i("teste", "wordkOffline: " + workOffline);
            hideLoader();
            Intent intent = new Intent(MainActivity.this, OSIniciadaActivity.class);
            intent.putExtra(OSIniciadaActivity.OS_CODIGO_PARAM, workOffline.osId);
            startActivity(intent);
        } else if (SigmaUtils.verificaConexao(this)) {
            Log.i("fulano", "checkWorkingStatus null");
            // The loader stays visible until onRequestDone hides it; a null response opens
            // nothing.
            RetrofitClient.connect().getHorasTrab().enqueue(new CustomCallbackHandler<SigmaResponse<HorasTrab>>(this) {
                @Override
                protected String onSuccess(SigmaResponse<HorasTrab> responseData) {
                    if (responseData != null) {
                        // A successful reply with data means the user has an OS being worked on,
                        // identified by its OS_CODIGO.
                        if (responseData.isSuccess() && responseData.data != null) { // TEM OS EXECUÇÂO
                            Log.d("teste", "iniciando a atividade: OsIniciadaActivity");
                            Intent intent = new Intent(MainActivity.this, OSIniciadaActivity.class);
                            intent.putExtra(OSIniciadaActivity.OS_CODIGO_PARAM, responseData.data.OS_CODIGO);
                            startActivity(intent);
                        } else { // NAO TEM OS EXECUÇÂO
                            Log.d("teste", "inciando a atividade: ConsultaOSActivity");
                            showOsList();
                        }
                    }
                    return null;
                }

                @Override
                protected void onRequestDone() {
                    hideLoader();
                }
            });
        } else {
            showOsList();
        }
    }

    /**
     * Opens the OS query screen and hides the loader, so each path that ends here leaves no
     * overlay behind.
     */
    private void showOsList() {
        Intent intent = new Intent(MainActivity.this, ConsultaOSActivity.class);
        startActivity(intent);
        hideLoader();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult: requestCode = " + requestCode + " resultCode=" + resultCode + " data=" + data);

        switch (requestCode) {
            // Only the top speech result, at index 0, is used; it must first be found among the
            // catalogued phrases, or an error alert is shown.
            case RESULT_SPEECH:
                if (resultCode == RESULT_OK && null != data) {
                    ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

                    if(verExistePalavra(results.get(0))) {
                        chamaFuncoes(results.get(0));
                    } else {
                        SigmaUtils.MensagemAlertaErro(MainActivity.this, "Frase não catalogada", "Frase/palavra n\u00c3\u0083\u00c2\u00a3o catalogada. Tente outra!");
                    }
                }
                break;
            case REQUEST_SCAN_QR_CODE:
                // A scan that returns OK with data hands the read code on to the QR menu screen; a
                // cancelled scan does nothing.
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        String scannedCode = data.getStringExtra(QrCodeReaderActivity.SCANNED_QR_CODE);
                        Intent intent = new Intent(this, MenuQRCodeActivity.class);
                        intent.putExtra(QrCodeReaderActivity.SCANNED_QR_CODE, scannedCode);
                        startActivity(intent);
                    }
                }

                break;
        }


    }

    private void chamaFuncoes(String fraseOuPalavra){
       // Matches the whole phrase, ignoring case, against fixed service-request and work-order
       // names. Only these open a screen; any other phrase that passed verExistePalavra returns
       // with no action.
       if(fraseOuPalavra.equalsIgnoreCase("Solicitacao de Servico") || fraseOuPalavra.equalsIgnoreCase("ss") || fraseOuPalavra.equalsIgnoreCase("solicitacao")){
            Intent intent = new Intent(MainActivity.this, ControleAbasSS.class);
            startActivity(intent);
        }
        else if(fraseOuPalavra.equalsIgnoreCase("Ordem de Servico") || fraseOuPalavra.equalsIgnoreCase("os")){
            Intent intent = new Intent(MainActivity.this, ConsultaOSActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Loads the OS form configuration once per process: a non-empty cached list in
     * SigmaApplication.systemParams skips the request, otherwise the server is asked and the
     * loader is hidden when the call ends.
     */
    private void loadSystemParams() {
        showLoader();

        if (SigmaApplication.systemParams != null && SigmaApplication.systemParams.size() > 0) {
            hideLoader();
        } else {
            RetrofitClient.connect().getOsSystemParams().enqueue(new CustomCallbackHandler<SigmaResponse<List<OpenSSConfig>>>(this) {
                @Override
                protected String onSuccess(SigmaResponse<List<OpenSSConfig>> responseData) {
                    if (responseData != null) {
                        // A null reply or an empty configuration list is treated as an expired
                        // session and logs the user out.
                        if (!(responseData.data != null && responseData.data.size() > 0)) {
                            Toast.makeText(MainActivity.this, "Sua sessão expirou, faça login novamente!", Toast.LENGTH_SHORT).show();
                            logout();
                        } else {
                            List<OpenSSConfig> list = responseData.data;

                            // REMOVE OBJ COM PRI_CODIGO, pois esse campo não esta sendo utilizado no formulario
                            OpenSSConfig toDelete = null;
                            // Scans the whole list, so when several entries are named PRI_CODIGO
                            // only the last one found is removed.
                            for (OpenSSConfig obj : list) {
                                if (obj.name.equalsIgnoreCase("PRI_CODIGO")) {
                                    toDelete = obj;
                                }
                            }
                            // list is the same object as responseData.data, so both the in-memory
                            // params and the copy saved below lack the PRI_CODIGO entry.
                            list.remove(toDelete);
                            SigmaApplication.systemParams = list;
                            Toast.makeText(MainActivity.this, "Configurações do aplicativo baixadas com sucesso!", Toast.LENGTH_SHORT).show();
                            SigmaApplication.prefs.saveSystemParams(responseData.data);
                        }
                    } else {
                        Toast.makeText(MainActivity.this, "Sua sessão expirou, faça login novamente!", Toast.LENGTH_SHORT).show();
                        logout();
                    }

                    return null;
                }

                @Override
                public void onFailure(Call<SigmaResponse<List<OpenSSConfig>>> call, Throwable t) {
                    // Without a connection the failure says nothing of the session: the user stays,
                    // to work offline.
                    if (SigmaUtils.verificaConexao(MainActivity.this)) {
                        Toast.makeText(MainActivity.this, "Sua sessão expirou, faça login novamente!", Toast.LENGTH_SHORT).show();
                        logout();
                    }
                    super.onFailure(call, t);
                }

                @Override
                protected void onRequestDone() {
                    hideLoader();
                }
            });
        }
    }

    private void openHome() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // replace discards any fragment in the container and leaves nothing to pop.
        ft.replace(R.id.fragmentContainer, HomeFragment.newInstance());
        ft.commit();
    }

    private void openNotifications() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // The notifications fragment is added over home and pushed on the back stack, which makes
        // the back-stack listener show the up arrow and lets back return to home.
        ft.add(R.id.fragmentContainer, NotificationsFragment.newInstance());
        ft.addToBackStack(null);
        ft.commit();
    }

    private void showLoader() {
        mainLoader.setVisibility(View.VISIBLE);
    }

    private void hideLoader() {
        mainLoader.setVisibility(View.GONE);
    }

    // MAIN MENU INTERFACE
    @Override
    public void onClickOptionSS() {
        Log.i("testando", "clicou em OnClickOptionSS");
        // Opening the service-request tabs needs either the open-request or see-all-requests
        // permission; otherwise a deny dialog is shown.
        if (PermissoesChecker.temPermissao(this, "aberturass") || PermissoesChecker.temPermissao(this, "vertodasss")) {
            Intent intent = new Intent(this, ControleAbasSS.class);
            startActivity(intent);
        } else {
            PermissoesChecker.showDenyDialog(this);
        }
    }

    @Override
    public void onClickOptionOS() {
        Log.i("testando", "onClickOptionOS");
        // Either see-all-OS or employee OS work permission leads to checkWorkingStatus, which
        // picks the screen to open.
        if (PermissoesChecker.temPermissao(this, "vertodasoss") || PermissoesChecker.temPermissao(this, "trabalharossfuncionario")) {
            checkWorkingStatus();
        } else {
            PermissoesChecker.showDenyDialog(this);
        }
    }

    @Override
    public void onClickOptionQRCode() {
        Log.i("testando", "onClickOptionQRCode");
        Intent intent = new Intent(MainActivity.this, QrCodeReaderActivity.class);
        // Opened for a result with REQUEST_SCAN_QR_CODE so the scanned code comes back to
        // onActivityResult; no permission is checked.
        startActivityForResult(intent, REQUEST_SCAN_QR_CODE);
    }

    @Override
    public void onClickOptionRegisters() {
        Log.i("testando", "onClickOptionRegisters");
        // Basic registers require the configuration permission.
        if (PermissoesChecker.temPermissao(this, "configuracao")) {
            Intent intent = new Intent(MainActivity.this, ActivityCadastrosBasicosIndex.class);
            startActivity(intent);
        } else {
            PermissoesChecker.showDenyDialog(this);
        }
    }

    @Override
    public void onClickOptionCheckList() {
        // The checklist list requires the checklist module permission.
        if (PermissoesChecker.temPermissao(this, "modulo_checklist")) {
            Intent intent = new Intent(MainActivity.this, ListaCheckListActivity.class);
            startActivity(intent);
        } else {
            PermissoesChecker.showDenyDialog(this);
        }
    }

    @Override
    public void onClickNFC() {
        // A null default adapter means the device has no NFC, a disabled adapter gets instructions
        // for turning it on, and only an enabled one opens the NFC screen.
        NfcAdapter mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (mNfcAdapter == null) {
            AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
            dlgAlert.setTitle(R.string.msg_aviso_suporte_nfc_titulo);
            dlgAlert.setMessage(R.string.msg_aviso_suporte_nfc);
            dlgAlert.setNeutralButton("ok", null);
            dlgAlert.show();
        } else if (!mNfcAdapter.isEnabled()) {
            AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
            dlgAlert.setTitle("NFC desativado");
            dlgAlert.setMessage("Ative a função do seu Android em Configurações > Rede > NFC > ativar");
            dlgAlert.setNeutralButton("ok", null);
            dlgAlert.show();
        } else {
            Intent intent = new Intent(this, NFCActivity.class);
            startActivity(intent);
        }
    }

    @Override
    public void onClickNotifications() {
        // Same path as the launch extra in onResume: notifications go on the back stack over home.
        openNotifications();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the options menu has no items.
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the registrations made in onCreate; the receiver is skipped when the early logout
        // path set it to null, since it was never registered then.
        getSupportFragmentManager().removeOnBackStackChangedListener(backStackChangedListener);
        Log.d("NetworkChangeReceiver","onDestroy do MainActivity foi destruido");
        DetectInactivity.stopHandler();
        if (this.receiver != null) {
            super.unregisterReceiver(this.receiver);
        }
    }

    @Override
    public void onClickSaveTiposOS() {
        // Sync needs a connection; without one an alert is shown and nothing is cleared or sent.
        if (!SigmaUtils.verificaConexao(this)) {
            new AlertDialog.Builder(this)
                    .setMessage("Você está sem conexão de internet. Tente sincronizar conectado em uma rede!")
                    .setPositiveButton(R.string.button_ok, null).show();
            return;
        }

        // One-element array so the anonymous callbacks below, which can only capture effectively
        // final locals, can still increment the shared progress count.
        final int[] value = {0};

        ProgressDialog pd = new ProgressDialog(MainActivity.this);
        pd.setMessage("Aguarde!\nSincronizando dados para utilizar em modo offline...");
        pd.setMax(21); //Esse número deve corresponder à quantidade de requisições paralelas no total
        pd.setProgressStyle(pd.STYLE_HORIZONTAL);
        pd.show();
        // Not cancelable, so the user cannot dismiss the progress dialog with back while the
        // requests run.
        pd.setCancelable(false);

        // Employee, part and offline step caches are emptied first; the requests below fill them
        // again when they succeed.
        SigmaApplication.prefs.clearFuncionario();
        SigmaApplication.prefs.clearPeca();
        SigmaApplication.prefs.clearEtapasOffline();

        SigmaService api = RetrofitClient.connect();

        // abrir nova OS
        List<Os> listOsOffline = SigmaApplication.prefs.getOsOfflineNew();
        Log.d("offline OS", "====> [ OS OFFLINES]:  " + listOsOffline.size());
        // Each OS created offline is sent as a multipart form built from its Gson JSON. All are
        // sent in parallel with the master-data requests, and their results do not move the
        // progress bar.
        for (Os os : listOsOffline) {
            Gson gson = new Gson();
            try {
                // A new list per OS, so reusing it later in this OS's callback touches no other
                // OS's request.
                final List<MultipartBody.Part> params = new ArrayList<>();
                // obtem a hora atual
                SimpleDateFormat sdfOSHora = new SimpleDateFormat("HH:mm", Locale.getDefault());
                // The emission time is the moment of sync, as hours and minutes, not when the OS
                // was created offline.
                String currentTime = sdfOSHora.format(Calendar.getInstance().getTime());

                SimpleDateFormat df = new SimpleDateFormat("dd/M/yyyy", Locale.getDefault());
                Calendar calendar = Calendar.getInstance();
                String currentDate = df.format(calendar.getTime());

                params.add(MultipartBody.Part.createFormData("OS_HORAEMI", currentTime));

                // Gson leaves null fields out by default, so only fields with values become form
                // parts; getString below turns numbers and booleans into text.
                JSONObject postdata = new JSONObject(gson.toJson(os));

                // remove campos isConclu e minutos_totais
                postdata.remove("isConclu");
                postdata.remove("minutos_totais");

                Iterator<String> keys = postdata.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // The local OS_CODIGO is never sent; the server assigns the code and returns
                    // it as responseData.id.
                    if (!key.equals("OS_CODIGO")) {
                        params.add(MultipartBody.Part.createFormData(key, postdata.getString(key)));
                    }
                }
                api.openOS(params).enqueue(new CustomCallbackHandler<Os.OpenOSResponse>(this) {
                    @Override
                    protected String onSuccess(Os.OpenOSResponse responseData) {

                        // Only on success is this OS removed from the pending-new list; a failed
                        // or unsent OS stays there for the next sync.
                        if (responseData.isSuccess()) {
                            Log.i("sincronizar", "OS " + responseData.id + " " +  getString(R.string.msgTelaAberturaDeSSAbertaComSucesso));

                            // Only this OS leaves the pending-new list: the server has it now.
                            SigmaApplication.prefs.removeOsOfflineNew(os);

                            if (os.isConclu) {
                                // An OS saved as concluded offline is finished in a second
                                // request, reusing this OS's params list with only the finish
                                // fields.
                                params.clear();
                                // finished under the code the server assigned, not the local one
                                params.add(MultipartBody.Part.createFormData("os_codigo", responseData.id));
                                // The time zone is sent as a fixed -0300 offset together with the
                                // total minutes worked.
                                params.add(MultipartBody.Part.createFormData("tz", "-0300"));
                                params.add(MultipartBody.Part.createFormData("minutos_totais", String.valueOf(os.minutos_totais)));

                                // Cause, defect and solution codes are optional and sent only when
                                // set.
                                if (os.CAU_CODIGO != null) {
                                    params.add(MultipartBody.Part.createFormData("cau_codigo", os.CAU_CODIGO));
                                }

                                if (os.DEF_CODIGO != null) {
                                    params.add(MultipartBody.Part.createFormData("def_codigo", os.DEF_CODIGO));
                                }

                                if (os.SOL_CODIGO != null) {
                                    params.add(MultipartBody.Part.createFormData("sol_codigo", os.SOL_CODIGO));
                                }

                                api.finishOSApp(params).enqueue(new CustomCallbackHandler<SigmaResponse>(MainActivity.this) {
                                    @Override
                                    protected String onSuccess(SigmaResponse responseData) {
                                        Log.i("teste", "FinishOsApp responseData: " + responseData.data);
                                        return null;
                                    }

                                    @Override
                                    protected void onRequestDone() {
                                    }
                                });
                            }
                        } else {
                            // A rejected OS shows the server's error text and stays pending.
                            SigmaUtils.MensagemAlerta(context, "Erro ao abrir OS", responseData.error);
                        }

                        return null;
                    }

                    @Override
                    protected void onRequestDone() {

                    }
                });
            } catch (JSONException e) {
                // A JSON failure skips only this OS; it is not sent and stays in the pending list.
                e.printStackTrace();
            }
        }

        // salvando dados maestres offline
        api.getTipoOs("TIP_OS_COD, TIP_OS_DES", "", "", "ASC", 10,  page).enqueue(new CustomCallbackHandler<SigmaResponse<List<TipoOs>>>(this) {
            @Override
            protected String onSuccess(SigmaResponse<List<TipoOs>> responseData) {
                // Each master-data callback saves only a non-empty list, so an empty or missing
                // reply keeps the previously cached copy; this one asks for 10 TipoOs per page and
                // stores them through saveListTipoOS.
                if (responseData.data != null && responseData.data.size() > 0) {
                    SigmaApplication.prefs.saveListTipoOS(responseData.data);
                }
                return null;
            }

            @Override
            protected void onRequestDone() {
                // Every finished request, successful or not, advances the shared count by one and
                // shows it on the progress bar.
                pd.setProgress(++value[0]);
                Log.i("teste", "gettipoOS " + value[0]);
            }
        });

        // Active employees only, through the INATIVO:N filter; stored with saveFuncionarios, which
        // refills the employee cache cleared above.
        api.getFuncionarios("FUNCI_CODI, FUNCI_NOME", "", "INATIVO:N", "ASC", limit, page).enqueue(new CustomCallbackHandler<SigmaResponse<List<Funcionario>>>(this) {
            @Override
            protected String onSuccess(SigmaResponse<List<Funcionario>> responseData) {
                if (responseData.data != null && responseData.data.size() > 0) {
                    SigmaApplication.prefs.saveFuncionarios(responseData.data);
                }
                return null;
            }

            @Override
            protected void onRequestDone() {
                pd.setProgress(++value[0]);
                Log.i("teste", "getFuncionarios " + value[0]);
            }
        });

        // Refills the part cache cleared above with code, description, stock and unit cost.
        api.getPecaOS("PC_CODIGO,PC_DESCRIC,PC_ESTOATU,CUS_UNIT", "", "", "ASC", limit ,  page).enqueue(new CustomCallbackHandler<SigmaResponse<List<Peca>>>(this) {
            @Override
            protected String onSuccess(SigmaResponse<List<Peca>> responseData) {
                if (responseData.data != null && responseData.data.size() > 0) {
                    SigmaApplication.prefs.savePecas(responseData.data);
                }
                return null;
            }

            @Override
            protected void onRequestDone() {
                pd.setProgress(++value[0]);

                Log.i("teste", "getpeçasOS " + value[0]);
            }
        });

        String filtroFuncionario = "";
        if (PermissoesChecker.temPermissao(this, "trabalharossfuncionario")) {
            // Users with employee OS work permission sync only their own OSs, through a FUNCI_CODI
            // filter on the current employee.
            filtroFuncionario = "FUNCI_CODI:" + SigmaApplication.funcionarioCorrente;
        }

        // Fetches page 1 with 25 OSs, newest first; when filtroFuncionario is set, only OSs of the current
        // employee are fetched.
        api.getOsList("", filtroFuncionario, 1, "DESC", 25).enqueue(new CustomCallbackHandler<SigmaResponse<List<Os>>>(this) {
            @Override
            protected String onSuccess(SigmaResponse<List<Os>> responseDataOS) {
                // The cached OS list is replaced once the server answers; a failed fetch keeps it.
                if (responseDataOS.isSuccess())
                    SigmaApplication.prefs.clearOsOffline();
                // A non-empty list is saved, then the steps of each OS are fetched one request per
                // OS; these step requests do not advance the progress bar.
                if (responseDataOS.data != null && responseDataOS.data.size() > 0) {
                    if (responseDataOS.data != null && responseDataOS.data.size() > 0) {
                        SigmaApplication.prefs.saveListOsOffline(responseDataOS.data);

                        for (Os os : responseDataOS.data) {
                            RetrofitClient.connect().getEtapas(os.OS_CODIGO).enqueue(new CustomCallbackHandler<SigmaResponse<List<Etapa>>>(MainActivity.this) {
                                @Override
                                protected String onSuccess(SigmaResponse<List<Etapa>> responseDataEtapa) {

                                    if (responseDataEtapa.steps != null) {
                                        for (Etapa etapa : responseDataEtapa.steps) {
                                            // Each step is stamped with the code of the OS it was
                                            // fetched for before being saved.
                                            etapa.OS_CODIGO = os.OS_CODIGO;
                                            SigmaApplication.prefs.saveEtapas(etapa);
                                        }
                                    }

                                    return null;
                                }

                                @Override
                                protected void onRequestDone() {

                                }
                            });
                        }

                    }
                }

                return null;
            }

            @Override
            protected void onRequestDone() {
                pd.setProgress(++value[0]);
                Log.i("teste", "getOsList " + value[0]);
            }
        });

        // Same configuration fetch as loadSystemParams, but an empty reply only shows an alert
        // instead of logging out, and the trimmed list goes to preferences only, not to
        // SigmaApplication.systemParams.
        api.getOsSystemParams().enqueue(new CustomCallbackHandler<SigmaResponse<List<OpenSSConfig>>>(this) {
            @Override
            protected String onSuccess(SigmaResponse<List<OpenSSConfig>> responseData) {
                if (responseData != null) {
                    if (!(responseData.data != null && responseData.data.size() > 0)) {
                        SigmaUtils.MensagemAlertaErro(context, "Erro ao carregar configuração do formulário", "Servidor não retornou os dados do formulário");
                    } else {
                        List<OpenSSConfig> list = responseData.data;

                        // REMOVE OBJ COM PRI_CODIGO, pois esse campo não esta sendo utilizado no formulario
                        OpenSSConfig toDelete = null;
                        for (OpenSSConfig obj : list) {
                            if (obj.name.equalsIgnoreCase("PRI_CODIGO")) {
                                toDelete = obj;
                            }
                        }

                        // Drops the unused PRI_CODIGO entry before saving, as in loadSystemParams.
                        list.remove(toDelete);
                        SigmaApplication.prefs.saveSystemParams(list);
                    }
                }

                return null;
            }

            @Override
            protected void onRequestDone() {
                pd.setProgress(++value[0]);
                Log.i("teste", "getOsSytemParams " + value[0]);
            }
        });

        // Machines are requested with code and description columns and every other filter argument
        // empty.
        api.getMaquinas(
                "MAQ_CODIGO , MAQ_DESCRI",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "ASC",
                limit ,
                page
        ).enqueue(new CustomCallbackHandler<SigmaResponse<List<Maquina>>>(this) {

            @Override
            protected String onSuccess(SigmaResponse<List<Maquina>> responseData) {
                if(responseData.data != null && responseData.data.size() > 0){
                    // Lists from here on are stored through saveOfflineList under a fixed key per
                    // entity; the key is what offline screens must use to read them back.
                    SigmaApplication.prefs.saveOfflineList(responseData.data, "OFFLINE_LISTMAQUINA");
                    Log.i("teste","response data size: " + responseData.data.size());
                }
                return null;
            }

            @Override
            protected void onRequestDone() {
                pd.setProgress(++value[0]);

                Log.i("teste", "getMaquinas " + value[0]);
            }

        });

        // Tags carry the codes of their machine, cell, process, sector and department, so the
        // hierarchy can be rebuilt offline.
        api.getTags(
                "TAG_CODIGO,TAG_DESCRI,MAQ_CODIGO,CEL_CODIGO,PROC_CODIG,SET_CODIGO,DEP_CODIGO",
                "",
                "",
                "ASC",
                limit ,
                page
        ).enqueue(new CustomCallbackHandler<SigmaResponse<List<Tag>>>(this) {

            @Override
            protected String onSuccess(SigmaResponse<List<Tag>> responseData) {
                if(responseData.data != null && responseData.data.size() > 0){
                    SigmaApplication.prefs.saveOfflineList(responseData.data, "OFFLINE_LISTTAGS");
                }
                return null;
            }

            @Override
            protected void onRequestDone() {
                pd.setProgress(++value[0]);
                Log.i("teste", "getTags " + value[0]);
            }

        });

        // Departments keep code and description only.
        api.getDepartamentos(
                "DEP_CODIGO,DEP_DESCRI",
                "",
                "",
                "ASC",
                limit,
                page
        ).enqueue(new CustomCallbackHandler<SigmaResponse<List<Departamento>>>(this) {

            @Override
            protected String onSuccess(SigmaResponse<List<Departamento>> responseData) {
                if(responseData.data != null && responseData.data.size() > 0){
                    SigmaApplication.prefs.saveOfflineList(responseData.data, "OFFLINE_LISTDEP");
                }
                return null;
            }

            @Override
            protected void onRequestDone() {
                pd.setProgress(++value[0]);
                Log.i("teste", "getDepartamentos " + value[0]);
            }

        });

        // Sectors keep their department code to link them to a department.
        api.getSetores(
                "SET_CODIGO,SET_DESCRI,DEP_CODIGO",
                "",
                "",
                "ASC",
                limit,
                page
        ).enqueue(new CustomCallbackHandler<SigmaResponse<List<Setor>>>(this) {

            @Override
            protected String onSuccess(SigmaResponse<List<Setor>> responseData) {
                if(responseData.data != null && responseData.data.size() > 0){
                    SigmaApplication.prefs.saveOfflineList(responseData.data, "OFFLINE_LISTSETOR");
                }
                return null;
            }

            @Override
            protected void onRequestDone() {
                pd.setProgress(++value[0]);
                Log.i("teste", "getSetores " + value[0]);
            }

        });

        // Execution areas keep code and description.
        api.getAreasExecucao(
                "AREA_CODIG, AREA_DESCR",
                "",
                "",
                "ASC",
                limit,
                page
        ).enqueue(new CustomCallbackHandler<SigmaResponse<List<AreaExecucao>>>(this) {

            @Override
            protected String onSuccess(SigmaResponse<List<AreaExecucao>> responseData) {
                if(responseData.data != null && responseData.data.size() > 0){
                    SigmaApplication.prefs.saveOfflineList(responseData.data, "OFFLINE_LISTAREA");
                }
                return null;
            }

            @Override
            protected void onRequestDone() {
                pd.setProgress(++value[0]);
                Log.i("teste", "getAreasExecucao " + value[0]);
            }

        });

        // Equipment rows carry the whole location chain, from tag up to department.
        api.getEquipamentos(
                "EQUI_CODIG,EQUI_DESCR,TAG_CODIGO,MAQ_CODIGO,CEL_CODIGO,PROC_CODIG,SET_CODIGO,DEP_CODIGO",
                "",
                "",
                "ASC",
                limit,
                page
        ).enqueue(new CustomCallbackHandler<SigmaResponse<List<Equipamento>>>(this) {

            @Override
            protected String onSuccess(SigmaResponse<List<Equipamento>> responseData) {
                if(responseData.data != null && responseData.data.size() > 0){
                    SigmaApplication.prefs.saveOfflineList(responseData.data, "OFFLINE_LISTEQUIPAMENTO");
                }
                return null;
            }

            @Override
            protected void onRequestDone() {
                pd.setProgress(++value[0]);
                Log.i("teste", "getEquipamentos " + value[0]);
            }

        });

        // Processes keep their sector code.
        api.getProcessos(
                "PROC_CODIG,PROC_DESCR,SET_CODIGO",
                "",
                "",
                "ASC",
                limit,
                page
        ).enqueue(new CustomCallbackHandler<SigmaResponse<List<Processo>>>(this) {

            @Override
            protected String onSuccess(SigmaResponse<List<Processo>> responseData) {
                if(responseData.data != null && responseData.data.size() > 0){
                    SigmaApplication.prefs.saveOfflineList(responseData.data, "OFFLINE_LISTPROCESSOS");
                }
                return null;
            }

            @Override
            protected void onRequestDone() {
                pd.setProgress(++value[0]);
                Log.i("teste", "getProcessos " + value[0]);
            }

        });

        // Cost centers keep code and description.
        api.getCentrosDeCusto(
                "CC_CODIGO, CC_DESCRIC",
                "",
                "",
                "ASC",
                limit,
                 page
        ).enqueue(new CustomCallbackHandler<SigmaResponse<List<CentroDeCusto>>>(this) {

            @Override
            protected String onSuccess(SigmaResponse<List<CentroDeCusto>> responseData) {
                if(responseData.data != null && responseData.data.size() > 0){
                    SigmaApplication.prefs.saveOfflineList(responseData.data, "OFFLINE_LISTCENTRODECUSTOS");
                }
                return null;
            }

            @Override
            protected void onRequestDone() {
                pd.setProgress(++value[0]);
                Log.i("teste", "getCentrodecusto " + value[0]);
            }

        });

        // Symptoms keep code and description.
        api.getSintomas(
                "SINT_CODIG, SINT_DESCR",
                "",
                "",
                "ASC",
                limit,
                page
        ).enqueue(new CustomCallbackHandler<SigmaResponse<List<Sintoma>>>(this) {

            @Override
            protected String onSuccess(SigmaResponse<List<Sintoma>> responseData) {
                if(responseData.data != null && responseData.data.size() > 0){
                    SigmaApplication.prefs.saveOfflineList(responseData.data, "OFFLINE_LISTSINTOMA");
                }
                return null;
            }

            @Override
            protected void onRequestDone() {
                pd.setProgress(++value[0]);
                Log.i("teste", "getsintomas " + value[0]);
            }

        });

        // The same active-employee query as above, stored this time under the
        // OFFLINE_LISTFUNCIONARIO key, separate from the saveFuncionarios cache.
        api.getFuncionarios(
                "FUNCI_CODI, FUNCI_NOME",
                "",
                "INATIVO:N",
                "ASC",
                limit,
                page
        ).enqueue(new CustomCallbackHandler<SigmaResponse<List<Funcionario>>>(this) {

            @Override
            protected String onSuccess(SigmaResponse<List<Funcionario>> responseData) {
                if(responseData.data != null && responseData.data.size() > 0){
                    SigmaApplication.prefs.saveOfflineList(responseData.data, "OFFLINE_LISTFUNCIONARIO");
                }
                return null;
            }

            @Override
            protected void onRequestDone() {
                pd.setProgress(++value[0]);
                Log.i("teste", "getFuncionarios" + value[0]);
            }

        });

        // Users are fetched by full name only.
        api.getUsuarios(
                "NOME_COMPLETO",
                "",
                "",
                "ASC",
                limit,
                page
        ).enqueue(new CustomCallbackHandler<SigmaResponse<List<Usuario>>>(this) {

            @Override
            protected String onSuccess(SigmaResponse<List<Usuario>> responseData) {
                if(responseData.data != null && responseData.data.size() > 0){
                    SigmaApplication.prefs.saveOfflineList(responseData.data, "OFFLINE_LISTUSUARIO");
                }
                return null;
            }

            @Override
            protected void onRequestDone() {
                pd.setProgress(++value[0]);
                Log.i("teste", "getUsuarios" + value[0]);
            }

        });

        // TipoOs again, now with the large page size, stored under OFFLINE_LISTTIPOOS, apart from
        // the saveListTipoOS copy above.
        api.getTipoOs("TIP_OS_COD, TIP_OS_DES", "",
                "", "ASC", limit,  page).enqueue(new CustomCallbackHandler<SigmaResponse<List<TipoOs>>>(this) {
            @Override
            protected String onSuccess(SigmaResponse<List<TipoOs>> responseData) {
                if(responseData.data != null && responseData.data.size() > 0){
                    SigmaApplication.prefs.saveOfflineList(responseData.data, "OFFLINE_LISTTIPOOS");
                }
                return null;
            }

            @Override
            protected void onRequestDone() {
                pd.setProgress(++value[0]);
                Log.i("teste", "getTipoOs" + value[0]);
            }

        });

        // Priorities are cached here even though PRI_CODIGO is removed from the form
        // configuration.
        api.getPrioridades(
                "PRI_CODIGO,PRI_DESCRI",
                "",
                "",
                "ASC",
                limit,
                page
        ).enqueue(new CustomCallbackHandler<SigmaResponse<List<Prioridade>>>(this) {

            @Override
            protected String onSuccess(SigmaResponse<List<Prioridade>> responseData) {
                if(responseData.data != null && responseData.data.size() > 0){
                    SigmaApplication.prefs.saveOfflineList(responseData.data, "OFFLINE_LISTPRIORIDADES");
                }
                return null;
            }

            @Override
            protected void onRequestDone() {
                pd.setProgress(++value[0]);
                Log.i("teste", "getPrioridades" + value[0]);
            }

        });

        // Standard services keep code and description.
        api.getServicoPadrao(
                "SER_P_CODI,SERV_DESCR",
                "",
                "",
                "ASC",
                limit,
                page
        ).enqueue(new CustomCallbackHandler<SigmaResponse<List<ServicoPadrao>>>(this) {

            @Override
            protected String onSuccess(SigmaResponse<List<ServicoPadrao>> responseData) {
                if(responseData.data != null && responseData.data.size() > 0){
                    SigmaApplication.prefs.saveOfflineList(responseData.data, "OFFLINE_LISTSERVPADRAO");
                }
                return null;
            }

            @Override
            protected void onRequestDone() {
                pd.setProgress(++value[0]);
                Log.i("teste", "getServicoPadrao");
            }

        });

        // Stop reasons are saved like the other lists, but this request's completion does not
        // advance the progress bar.
        api.getCadParadaFunc(
                "PARADA_CODIGO,DESCRIC",
                "",
                "",
                "ASC",
                limit,
                page
        ).enqueue(new CustomCallbackHandler<SigmaResponse<List<Cad_paradafunc>>>(this) {

            @Override
            protected String onSuccess(SigmaResponse<List<Cad_paradafunc>> responseData) {
                if(responseData.data != null && responseData.data.size() > 0){
                    SigmaApplication.prefs.saveOfflineList(responseData.data, "OFFLINE_LISTPARADA");
                }
                return null;
            }

            @Override
            protected void onRequestDone() {

            }

        });

        // Cells use a fixed page size of 1000 and page 1 instead of the shared limit and page
        // fields.
        api.getCelulas(
                "CEL_CODIGO,CEL_DESCRICAO,PROC_CODIG",
                "",
                "",
                "ASC",
                1000,
                1
        ).enqueue(new CustomCallbackHandler<SigmaResponse<List<Celula>>>(this) {

            @Override
            protected String onSuccess(SigmaResponse<List<Celula>> responseData) {
                if(responseData.data != null && responseData.data.size() > 0){
                    SigmaApplication.prefs.saveOfflineList(responseData.data, "OFFLINE_LISTCELULA");
                }
                return null;
            }

            @Override
            protected void onRequestDone() {
                // When this request completes it advances the count, shows the synced message and
                // dismisses the progress dialog.
                pd.setProgress(++value[0]);
                Toast.makeText(MainActivity.this, getResources().getString(R.string.dadosSincronizados), Toast.LENGTH_SHORT).show();

                pd.dismiss();
                Log.i("teste", "value = " + value[0]);
            }

        });
    }

    // Resets the inactivity timer on every user interaction
    @Override public void onUserInteraction() {
        super.onUserInteraction();
        DetectInactivity.resetDisconnectTimer();
    }

    private void loadPublicity() {
        // Reads the show flag kept with the subdomain settings; an unset flag reads as "".
        String isEnable = PreferencesManager.storeSubDomain.getString("isEnableShowPublicity", "");
        Log.d("teste", "isEnable?" + isEnable);

        // The dialog appears while the flag is "allowed" or unset, and stops appearing once it
        // holds "notAllowed".
        if(isEnable.equals("allowed") || isEnable.equals("")){
            final Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_curso_pcm);
            Button btnDoNotShowAgain = dialog.findViewById(R.id.btn_do_not_show_again);
            Button btnOK = dialog.findViewById(R.id.btn_ok);
            btnOK.setOnClickListener(view -> {
                // OK stores "allowed", so the dialog keeps showing on later calls.
                PreferencesManager.storeSubDomain.edit().putString("isEnableShowPublicity", "allowed").apply();
                Log.d("teste", "autorizou");
                dialog.dismiss();

            });
            btnDoNotShowAgain.setOnClickListener(view -> {
                Log.d("teste", "nao permitiiu");
                // "notAllowed" fails the check above, so later calls show nothing.
                PreferencesManager.storeSubDomain.edit().putString("isEnableShowPublicity", "notAllowed").apply();
                dialog.dismiss();

            });
            dialog.show();
        }
    }
}
