/*
 * Keeps the app's session in static fields that are mirrored in PreferencesManager, restores them
 * when the process starts, and replays work recorded offline to the server. Each sync method reads
 * a stored list, enqueues one Retrofit request per item or group, and clears the stored list at
 * once. A callback whose request fails puts its item back, and results are shown as Toasts through
 * syncContext, the context of the latest sync call. Opening an SS or OS takes three chained
 * requests (asset type lookup, hierarchy lookup, then the open call), which build one multipart
 * form between them.
 */
package sigma2.android;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import okhttp3.MultipartBody;
import retrofit2.Call;

import org.apache.commons.lang3.StringUtils;

import sigma2.android.database.objetos.permissao.PermissaoDAO;
import sigma2.android.database.objetos.usuario.UsuarioDAO;
import sigma2.android.model.Etapa;
import sigma2.android.model.Hierarquia;
import sigma2.android.model.HorasTrab;
import sigma2.android.model.OpenSSConfig;
import sigma2.android.model.Os;
import sigma2.android.model.Peca;
import sigma2.android.model.QrCodeResponse;
import sigma2.android.model.Ss;
import sigma2.android.model.WorkOffline;
import sigma2.android.service.CustomCallbackHandler;
import sigma2.android.service.RetrofitClient;
import sigma2.android.service.SigmaResponse;
import sigma2.android.utils.PreferencesManager;

/**
 * As the process Application, onCreate runs before any activity or service and fills the static
 * fields that the rest of the app reads.
 */
public class SigmaApplication extends Application {

    private static final String TAG = "SigmaApplication";

    /**
     * Context for the Toasts of the sync callbacks. Each sync method overwrites it, so callbacks
     * still pending from an earlier call show their message through the newest context.
     */
    public Context syncContext;
    /**
     * Holds the type list of the current asset lookup. It is replaced at the start of each SS or
     * OS batch and shared by every callback of that batch, and each callback writes tipos before
     * reading it.
     */
    private QrCodeResponse qrCodeResponse;
    /**
     * Form field name (MAQ_CODIGO, TAG_CODIGO or EQUI_CODIG) picked for the asset being synced and
     * used as the hierarchy lookup key. It is set and read inside the same onSuccess, since the
     * callbacks of several items share it.
     */
    private String qrCodeTypeSync = null;

    public static String currentScreen = "";
    public static boolean demo = false;

    /**
     * Application context saved in onCreate, for code that has no context of its own.
     */
    private static Context currentCtx;

    public static synchronized Context getCurrentCtx() {
        return currentCtx;
    }

    /**
     * Assigned in onCreate; every static helper below that reads or writes preferences depends on
     * that having run.
     */
    public static PreferencesManager prefs; // TODO: setar para private

    /**
     * The domain and the session fields below are loaded from preferences in onCreate and cleared
     * by logout.
     */
    public static String domain;
    public static String usuarioCorrente;
    public static String senhaCorrente;
    public static String nomeCorrente;
    public static String funcionarioCorrente;
    /**
     * Configuration entries read by getEntityLabel; null after logout or changeDatabase until
     * loaded again.
     */
    public static List<OpenSSConfig> systemParams;
    public static String dbId;

    public static String getEntityLabel(String entityName) {
        // Linear search by name that returns the label of the first match, or "" when none
        // matches. systemParams must be non-null here, because the loop dereferences it.
        for (OpenSSConfig config : systemParams) {
            if (config.name.equals(entityName))
                return config.label;
        }
        return "";
    }

    /**
     * Clears the in-memory session and the preferences, then wipes the user and permission tables.
     */
    public static void logout(Context context) {
        Log.d(TAG, "logout: cleaning logged data");
        // Both the in-memory copies and the stored ones are dropped, since onCreate would reload
        // the session from preferences after a restart.
        usuarioCorrente = null;
        senhaCorrente = null;
        nomeCorrente = null;
        systemParams = null;
        funcionarioCorrente = null;
        dbId = null;
        prefs.clear();

        // Apaga o banco de dados relacionado ao usuário deslogado
        UsuarioDAO usuarioDAO = new UsuarioDAO(context);
        PermissaoDAO permDAO = new PermissaoDAO(context);

        // Each DAO is closed after its table is cleared; the context passed in is used only to
        // open them.
        usuarioDAO.clearDatabase();
        permDAO.clearDatabase();
        usuarioDAO.close();
        permDAO.close();
    }

    /**
     * Unlike logout, this keeps the in-memory user, password, name and funcionario and the local
     * tables, resetting only the database id and configuration. prefs.clear() still drops the
     * stored copies of everything.
     */
    public static void changeDatabase() {
        dbId = null;
        systemParams = null;
        prefs.clear();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "no onCreate de SigmaApplication. Ja se encontra inicializado");

        // Installs a process-wide in-memory cookie store as the default CookieHandler before any
        // request is made, so HTTP clients that consult the default handler keep server cookies
        // for the life of the process.
        CookieHandler.setDefault(new CookieManager());

        // Preferences are read first so the static session fields hold the last saved values
        // before anything else uses them.
        prefs = PreferencesManager.getInstance(this);
        domain = prefs.load(PreferencesManager.DOMAIN);
        usuarioCorrente = prefs.load(PreferencesManager.CURRENT_USER);
        senhaCorrente = prefs.load(PreferencesManager.CURRENT_PASSWORD);
        funcionarioCorrente = prefs.load(PreferencesManager.CURRENT_FUNCIONARIO);
        systemParams = prefs.getSystemParams();
        dbId = prefs.load(PreferencesManager.DB_ID);

        FirebaseApp.initializeApp(this);
        // A logged-in user receives push messages through an FCM topic named after the user. "@"
        // is not allowed in topic names, so "user@site" subscribes as "useratsite".
        if (usuarioCorrente != null && !usuarioCorrente.isEmpty())
            FirebaseMessaging.getInstance().subscribeToTopic(usuarioCorrente.replace("@","at"));


        // getApplicationContext() outlives any activity, so holding it in a static field does not
        // keep a screen alive.
        currentCtx = super.getApplicationContext();

        // Done at every start. On API 26+ notifications posted to a channel that does not exist
        // are not shown, and re-creating an existing channel only updates its name and
        // description.
        createNotificationChannel();
    }

    public void closeKeyboard(View view) {
        if (view != null) {
            // Hides the soft keyboard of the window that holds view; a null view or a missing
            // input service does nothing.
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    //region Notificações push
    public static String CHANNEL_NAME = "SIGMA Android";
    /**
     * Id that notifications must name to use the high-importance channel created below.
     */
    public static String CHANNEL_ID = "sigma_notification";

    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, importance);
            channel.setDescription(CHANNEL_NAME);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    //endregion

    public static void setDomain(String domain) {
        // Memory and preferences are updated together so that onCreate restores the same domain
        // after a restart.
        SigmaApplication.domain = domain;
        prefs.save(PreferencesManager.DOMAIN, domain);
    }

    public static String getDomain() {
        return domain;
    }

    public static void setDbID(String dbid) {
        // Kept in step with preferences for the same reason as the domain.
        dbId = dbid;
        prefs.save(PreferencesManager.DB_ID, dbId);
    }

    // Métodos de trabalhos offline
    public static void addOfflineWork(WorkOffline work) {
        // Read-modify-write of the stored list, re-read on every call so that items put back by
        // failed syncs accumulate instead of overwriting each other. The list returned by
        // getWorkOffline must accept add.
        List<WorkOffline> currentWorks = prefs.getWorkOffline();
        currentWorks.add(work);
        prefs.setList(PreferencesManager.WORK_OFFLINE, currentWorks);
    }

    public static void startOfflineWork(String osId) {
        // A single key holds the work in progress, so starting another one overwrites an
        // unfinished one. getCurrentOfflineWork parses the stored text with Gson, so
        // WorkOffline.toString must yield JSON of the same shape.
        WorkOffline work = new WorkOffline(osId);
        prefs.save(PreferencesManager.CURRENT_WORK_OFFLINE, work.toString());
    }

    public static WorkOffline getCurrentOfflineWork() {
        String offlineCurrent = prefs.load(PreferencesManager.CURRENT_WORK_OFFLINE);
        // Gson.fromJson returns null for a null string, so this is null when load yields no text
        // for the key.
        return new Gson().fromJson(offlineCurrent, WorkOffline.class);
    }

    public static void completeOfflineWork(String description, boolean consluirOs) {
        // Must follow startOfflineWork, because the current work is read back and dereferenced.
        // The order is: close the work, fill in the description and the OS-closing flag, append it
        // to the pending list, then blank the current slot so the next start begins fresh.
        WorkOffline currentWork = getCurrentOfflineWork();
        currentWork.completeWork();
        currentWork.descricao = description;
        currentWork.consluirOs = consluirOs;
        addOfflineWork(currentWork);
        prefs.save(PreferencesManager.CURRENT_WORK_OFFLINE, null);
    }

    public static void clearOfflinework() {
        // Saves null under WORK_OFFLINE to discard every pending work at once; the failure
        // callbacks of syncOfflineWork re-add items one by one afterwards.
        prefs.save(PreferencesManager.WORK_OFFLINE, null);
    }

    public static void syncOfflineWork(final Context context) {
        List<WorkOffline> list = prefs.getWorkOffline();
        Log.d("teste", " SINCRONIZANDO DADOS> tamanho da lista de WorkOffline: "+ list.size());
        if (list != null) {
            for (WorkOffline work : list) {
                // One request per stored work, sent with the logged-in funcionario and a fixed
                // "-0300" offset rather than a per-work zone. The requests run asynchronously and
                // may finish in any order.
                RetrofitClient.connect().postHorasTrab(
                        work.osId,
                        funcionarioCorrente,
                        work.date,
                        work.horaInicio,
                        work.horaFim,
                        work.descricao,
                        "-0300"
                ).enqueue(new CustomCallbackHandler<SigmaResponse<Object>>(context) {
                    @Override
                    protected String onSuccess(SigmaResponse<Object> data) {
                        Log.d("teste", "========> onSuccess success="+(data != null && data.isSuccess()));
                        // The message is the success text, else the server's error description,
                        // else "Erro ao salvar"; a failed reply whose description is null shows
                        // "Erro ao salvar". A non-success reply is only reported, not put back for
                        // retry.
                        String msg = data.isSuccess() ? "Serviço offline sincronizado com sucesso!"
                                : data.getErrorDescription() != null ? data.getErrorDescription() : "Erro ao salvar";
                        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();

                        return null;
                    }

                    @Override
                    public void onFailure(Call<SigmaResponse<Object>> call, Throwable t) {
                        // Not sent: the work goes back to the stored list for the next sync.
                        addOfflineWork(work);
                        super.onFailure(call, t);
                    }

                    @Override
                    protected void onRequestDone() {

                    }
                });
            }
        }
        // Runs right after the requests are enqueued; an upload that fails puts its work back.
        clearOfflinework();
    }

    public static boolean verifyDomain(Context context){

        // isBlank also covers the empty case, so "" and "   " both count as no domain: the session
        // is logged out and false is returned. Any other value returns true.
        if (StringUtils.isEmpty(domain) || StringUtils.isBlank(domain)) {
            logout(context);
            return false;
        }

        if (domain.length() > 0)
            return true;
        else {
            logout(context);
            return false;
        }
    }

    // Métodos para sincronizar dados salvos
    public void syncOfflineHtTemp(Context context) {
        // Kept for the Toasts of postHt's callbacks, which run after this method returns.
        this.syncContext = context;

        List<HorasTrab> horasTrabList = prefs.getHorasTrabTemporario();

        // An empty list enqueues nothing, but the stored list is still cleared below.
        if (horasTrabList.size() > 0) {
            for (HorasTrab horasTrab : horasTrabList) {
                postHt(horasTrab);
            }
        }
        // Cleared as soon as the posts are enqueued; a post that fails puts its item back.
        prefs.clearHorasTrabTemp();
    }

    public void syncOfflinePecaTemp(Context context) {
        this.syncContext = context;

        List<Peca> pecaList = prefs.getPecasTemporario();
        if (pecaList.size() > 0) {
            for (Peca peca : pecaList) {
                postPeca(peca);
            }
        }

        // Cleared once every post is enqueued. postPeca's failure callback saves its peca back, so
        // only requests that got no response are retried later.
        prefs.clearPecaTemp();
    }

    public void syncOfflineEtapaTemp(Context context) {
        this.syncContext = context;

        List<Etapa> etapasLista = prefs.getEtapasTemporario();

        // OS code of the run being gathered. It is null until the first step, which is why the
        // first step never triggers a send.
        String osCodigo = null;

        ArrayList<String> etapas = new ArrayList<>();

        if (etapasLista.size() > 0) {
            for (Etapa etapa : etapasLista) {
                // The steps go out per OS: a step of another OS first sends those gathered so far.
                if (osCodigo != null && !osCodigo.equals(etapa.OS_CODIGO)) {
                    postEtapa(osCodigo, etapas);
                    // A new list rather than clear(), because the list just handed to postEtapa is
                    // still used by its request and by its failure callback, which saves it back.
                    etapas = new ArrayList<>();
                }
                osCodigo = etapa.OS_CODIGO;
                etapas.add(etapa.MPREV_ORDE);
            }
            // Sends the last run. For example, steps (OS 10, 1), (10, 2), (20, 1) give
            // postEtapa("10", [1, 2]) and then postEtapa("20", [1]). Runs are grouped only while
            // consecutive, so the OS order 10, 20, 10 makes three posts.
            postEtapa(osCodigo, etapas);
        }

        // Cleared after enqueueing; postEtapa's failure callback saves its OS code and steps back.
        prefs.clearEtapaTemp();
    }

    // TODO: analisar essa parte dps
    public void syncOfflineSS(Context context) {
        this.syncContext = context;
        // One holder per batch, shared by the callbacks of all its SS items.
        qrCodeResponse = new QrCodeResponse();

        List<Ss> listSS = prefs.getSsOfflineTemporario();

        if (listSS.size() > 0) {
            for (Ss ss : listSS) {
                syncSS(ss);
            }
        }

        // Cleared as soon as the lookups are enqueued; an SS whose chain of requests fails is put
        // back for another try.
        prefs.clearSsOfflineTemp();
    }

    private void syncSS(final Ss ss) {
        // Form parts shared by the three chained requests: each stage appends to this list and the
        // last one sends it. It starts with the description, the OS type and the skip_validation
        // flag.
        final List<MultipartBody.Part> data = new ArrayList<>();
        data.add(MultipartBody.Part.createFormData("SS_DESCRIC", ss.SS_DESCRIC));
        data.add(MultipartBody.Part.createFormData("TIP_OS_COD", ss.TIP_OS_COD));
        data.add(MultipartBody.Part.createFormData("skip_validation","1"));

        // The emission time is the hour and minute at sync time, e.g. "14:05", not the time the SS
        // was recorded offline.
        String hora = new SimpleDateFormat("HH:mm").format(Calendar.getInstance().getTime());
        data.add(MultipartBody.Part.createFormData("SS_HORAEMI", hora));
        data.add(MultipartBody.Part.createFormData("SS_HORAEMI", hora));

        // First stage: asks which asset types the stored code is linked to. A transport failure
        // puts the SS back, and every reply that reaches onSuccess goes on to loadHierarchy.
        RetrofitClient.connect().getQRCodeTipo(ss.COD_ATIVO_TEMP).enqueue(new CustomCallbackHandler<SigmaResponse<Object>>(syncContext) {
            @Override
            protected String onSuccess(SigmaResponse<Object> response) {
                if (response != null && response.isSuccess()) {
                    // Relies on response.data already being an ArrayList of type names.
                    qrCodeResponse.tipos = (ArrayList<String>) response.data;
                    if (qrCodeResponse.tipos.size() > 0) {
                        if (qrCodeResponse.tipos.size() == 1) {
                            // With a single type, the field name comes from setQrCodeType: "TAG"
                            // gives a TAG_CODIGO part, and the hierarchy is looked up by
                            // TAG_CODIGO.
                            setQrCodeType(qrCodeResponse.tipos.get(0));
                            data.add(MultipartBody.Part.createFormData(qrCodeTypeSync, ss.COD_ATIVO_TEMP));
                        } else {
                            // alreadyDone is set when MAQUINA is found, which suppresses the TAG
                            // and EQUIPAMENTO parts. ["TAG", "EQUIPAMENTO"] adds TAG_CODIGO and
                            // EQUI_CODIG and looks up by TAG_CODIGO; ["EQUIPAMENTO", "MAQUINA"]
                            // adds only MAQ_CODIGO and looks up by MAQ_CODIGO.
                            boolean alreadyDone = false;
                            // the hierarchy is looked up by the type that has priority
                            setQrCodeType(qrCodeResponse.tipos.contains("MAQUINA") ? "MAQUINA" : qrCodeResponse.tipos.get(0));
                            // multiple qrcodes linked.. priority: MAQUINA -> TAG/EQUIPAMENTO
                            for (int i = 0; i < qrCodeResponse.tipos.size(); i++) {
                                if (qrCodeResponse.tipos.get(i).equals("MAQUINA")) {
                                    data.add(MultipartBody.Part.createFormData("MAQ_CODIGO", ss.COD_ATIVO_TEMP));
                                    alreadyDone = true;
                                }
                            }

                            for (int i = 0; i < qrCodeResponse.tipos.size(); i++) {
                                if (qrCodeResponse.tipos.get(i).equals("TAG") && !alreadyDone) {
                                    data.add(MultipartBody.Part.createFormData("TAG_CODIGO", ss.COD_ATIVO_TEMP));
                                }
                            }

                            for (int i = 0; i < qrCodeResponse.tipos.size(); i++) {
                                if (qrCodeResponse.tipos.get(i).equals("EQUIPAMENTO") && !alreadyDone) {
                                    data.add(MultipartBody.Part.createFormData("EQUI_CODIG", ss.COD_ATIVO_TEMP));
                                }
                            }
                        }
                    } else {
                        // no qrcode linked, assume as machine
                        data.add(MultipartBody.Part.createFormData("MAQ_CODIGO", ss.COD_ATIVO_TEMP));
                        // An empty type list and an unsuccessful reply both fall back to
                        // MAQ_CODIGO as the part name and the lookup key.
                        qrCodeTypeSync = "MAQ_CODIGO";
                    }
                } else {
                    // unknown cause on api, just pass on
                    data.add(MultipartBody.Part.createFormData("MAQ_CODIGO", ss.COD_ATIVO_TEMP));
                    qrCodeTypeSync = "MAQ_CODIGO";
                }
                // Second stage; false makes loadHierarchy finish with postSS.
                loadHierarchy(qrCodeTypeSync, ss.COD_ATIVO_TEMP, data, false, ss);
                return null;
            }

            @Override
            public void onFailure(Call<SigmaResponse<Object>> call, Throwable t) {
                // Only a transport failure reaches here, and the SS goes back to the stored list
                // for the next sync.
                prefs.saveSsOfflineTemporario(ss);
                super.onFailure(call, t);
            }

            @Override
            protected void onRequestDone() {

            }
        });
    }

    public void syncOfflineOS(Context context) {
        this.syncContext = context;
        // Fresh holder for this OS batch. As with SS, each onSuccess writes tipos before reading
        // it.
        qrCodeResponse = new QrCodeResponse();

        List<Os> listOs = prefs.getOsOfflineTemporario();

        if (listOs.size() > 0) {
            for (Os os : listOs) {
                syncOS(os);
            }
        }

        // Cleared as soon as the lookups are enqueued; an OS whose chain of requests fails is put
        // back for another try.
        prefs.clearOsOfflineTemp();
    }

    // TODO: analisar essa parte dps
    private void syncOS(final Os os) {
        // Same three-stage flow as syncSS, but with OS_ field names; the final stage opens an OS.
        final List<MultipartBody.Part> data = new ArrayList<>();
        data.add(MultipartBody.Part.createFormData("OS_DESCRIC", os.OS_DESCRIC));
        data.add(MultipartBody.Part.createFormData("TIP_OS_COD", os.TIP_OS_COD));
        data.add(MultipartBody.Part.createFormData("skip_validation", "1"));

        // Hour and minute at sync time, formatted with the device locale.
        String hora = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(Calendar.getInstance().getTime());
        data.add(MultipartBody.Part.createFormData("OS_HORAEMI", hora));
        data.add(MultipartBody.Part.createFormData("OS_HORAEMI", hora));

        RetrofitClient.connect().getQRCodeTipo(os.COD_ATIVO_TEMP).enqueue(new CustomCallbackHandler<SigmaResponse<Object>>(syncContext) {
            @Override
            protected String onSuccess(SigmaResponse<Object> response) {
                if (response != null && response.isSuccess()) {
                    qrCodeResponse.tipos = (ArrayList<String>) response.data;
                    if (qrCodeResponse.tipos.size() > 0) {
                        if (qrCodeResponse.tipos.size() == 1) {
                            setQrCodeType(qrCodeResponse.tipos.get(0));
                            // Same single-type rule as for SS: the part's field name and the
                            // lookup key are the same value.
                            data.add(MultipartBody.Part.createFormData(qrCodeTypeSync, os.COD_ATIVO_TEMP));
                        } else {
                            // MAQUINA outranks TAG and EQUIPAMENTO. When both TAG and EQUIPAMENTO
                            // are present without MAQUINA, both are added.
                            boolean alreadyDone = false;
                            // the hierarchy is looked up by the type that has priority
                            setQrCodeType(qrCodeResponse.tipos.contains("MAQUINA") ? "MAQUINA" : qrCodeResponse.tipos.get(0));
                            // multiple qrcodes linked.. priority: MAQUINA -> TAG/EQUIPAMENTO
                            for (int i = 0; i < qrCodeResponse.tipos.size(); i++) {
                                if (qrCodeResponse.tipos.get(i).equals("MAQUINA")) {
                                    data.add(MultipartBody.Part.createFormData("MAQ_CODIGO", os.COD_ATIVO_TEMP));
                                    alreadyDone = true;
                                }
                            }

                            for (int i = 0; i < qrCodeResponse.tipos.size(); i++) {
                                if (qrCodeResponse.tipos.get(i).equals("TAG") && !alreadyDone) {
                                    data.add(MultipartBody.Part.createFormData("TAG_CODIGO", os.COD_ATIVO_TEMP));
                                }
                            }

                            for (int i = 0; i < qrCodeResponse.tipos.size(); i++) {
                                if (qrCodeResponse.tipos.get(i).equals("EQUIPAMENTO") && !alreadyDone) {
                                    data.add(MultipartBody.Part.createFormData("EQUI_CODIG", os.COD_ATIVO_TEMP));
                                }
                            }


                        }
                    } else {
                        // no qrcode linked, assume as machine
                        data.add(MultipartBody.Part.createFormData("MAQ_CODIGO", os.COD_ATIVO_TEMP));
                        qrCodeTypeSync = "MAQ_CODIGO";
                    }

                } else {
                    // unknown cause on api, just pass on
                    data.add(MultipartBody.Part.createFormData("MAQ_CODIGO", os.COD_ATIVO_TEMP));
                    qrCodeTypeSync = "MAQ_CODIGO";
                }
                // true routes the final stage to postOS.
                loadHierarchy(qrCodeTypeSync, os.COD_ATIVO_TEMP, data, true, os);
                return null;
            }

            @Override
            public void onFailure(Call<SigmaResponse<Object>> call, Throwable t) {
                // A transport failure of the type lookup saves the OS back for retry.
                prefs.saveOsOfflineTemporario(os);
                super.onFailure(call, t);
            }

            @Override
            protected void onRequestDone() {

            }
        });
    }

    public void postHt(final HorasTrab horasTrab) {

        // Sends one stored worked-hours record with its own OS, funcionario, date, virtual start
        // and end, description and zone.
        RetrofitClient.connect().postHorasTrab(horasTrab.OS_CODIGO, horasTrab.FUNCI_CODI, horasTrab.HT_DATA,
                horasTrab.VIRTUA_HNI, horasTrab.VIRTUA_HNF, horasTrab.HT_DESCRIC, horasTrab.TZ)
                .enqueue(new CustomCallbackHandler<SigmaResponse<Object>>(this) {
                    @Override
                    protected String onSuccess(SigmaResponse<Object> data) {
                        // A null body shows nothing, and a non-success reply shows its error
                        // without being saved back.
                        if (data != null) {
                            if (data.isSuccess()) {
                                Toast.makeText(syncContext, "Horas trabalhadas sincronizadas com sucesso", Toast.LENGTH_LONG).show();
                            } else {
                                String msg = data.getErrorDescription() != null ? data.getErrorDescription() : "Erro ao salvar";
                                Toast.makeText(syncContext, msg, Toast.LENGTH_LONG).show();
                            }
                        }
                        return null;
                    }

                    @Override
                    public void onFailure(Call<SigmaResponse<Object>> call, Throwable t) {
                        // Saved back only when no response arrived, so the next syncOfflineHtTemp
                        // retries it.
                        prefs.saveHorasTrabTemporario(horasTrab);
                        super.onFailure(call, t);
                    }

                    @Override
                    protected void onRequestDone() {

                    }
                });
    }

    public void postPeca(final Peca peca) {

        // Sends the part code, quantity, CC_CODIGO and LOTE_CODIGO as stored, with usuarioCorrente
        // as the user rather than the funcionario.
        RetrofitClient.connect().postPeca(peca.OS_CODIGO, peca.PC_CODIGO, peca.QTS, peca.CC_CODIGO, peca.LOTE_CODIGO, usuarioCorrente).enqueue(new CustomCallbackHandler<SigmaResponse>(this) {
            @Override
            protected String onSuccess(SigmaResponse data) {
                if (data != null) {
                    if (data.isSuccess()) {
                        Toast.makeText(syncContext, "Peças sincronizadas com sucesso", Toast.LENGTH_LONG).show();
                    } else {
                        String msg = data.getErrorDescription() != null ? data.getErrorDescription() : "Erro ao salvar";
                        Toast.makeText(syncContext, msg, Toast.LENGTH_LONG).show();
                    }
                } else {
                    // Unlike postHt, a null body is reported to the user.
                    Toast.makeText(syncContext, "Servidor não respondeu a requisição!", Toast.LENGTH_LONG).show();
                }
                return null;
            }

            @Override
            public void onFailure(Call<SigmaResponse> call, Throwable t) {
                prefs.savePecaTemporario(peca);
                super.onFailure(call, t);
            }

            @Override
            protected void onRequestDone() {

            }
        });
    }

    public void postEtapa(String osCod, ArrayList<String> etapas) {
        // A null OS code sends nothing and saves nothing back.
        if (osCod != null) {
            RetrofitClient.connect().postEtapa(osCod, etapas).enqueue(new CustomCallbackHandler<SigmaResponse>(this) {
                @Override
                protected String onSuccess(SigmaResponse data) {
                    String msg = data.isSuccess() ? "Etapas sincronizadas com sucesso"
                            : data.getErrorDescription() != null ? data.getErrorDescription() : "Erro ao salvar";
                    Toast.makeText(syncContext, msg, Toast.LENGTH_LONG).show();
                    return null;
                }

                @Override
                public void onFailure(Call<SigmaResponse> call, Throwable t) {
                    // The callback captures osCod and etapas, so the same group is saved back on
                    // failure.
                    prefs.saveEtapasTemporario(osCod, etapas);
                    super.onFailure(call, t);
                }

                @Override
                protected void onRequestDone() {

                }
            });
        }
    }

    public void postSS(List<MultipartBody.Part> data, final Ss ss) {
        // Final stage of an SS sync: sends the form built by syncSS and loadHierarchy.
        RetrofitClient.connect().openSS(data).enqueue(new CustomCallbackHandler<Ss.OpenSSResponse>(syncContext) {
            @Override
            protected String onSuccess(Ss.OpenSSResponse data) {
                String msg;
                if (data.isSuccess()) {
                    // The success message names the new SS id from the reply. Otherwise the user
                    // is told to refresh, and the SS is not saved back. The same text is returned
                    // from onSuccess.
                    msg = "SS " + data.id + " sincronizada com sucesso.";

                } else {
                    msg = "Atualize a página, caso a SS aberta offline não aparecer";
                }
                Toast.makeText(syncContext, msg, Toast.LENGTH_SHORT).show();
                return msg;
            }

            @Override
            public void onFailure(Call<Ss.OpenSSResponse> call, Throwable t) {
                prefs.saveSsOfflineTemporario(ss);
                super.onFailure(call, t);
            }

            @Override
            protected void onRequestDone() {

            }
        });
    }

    public void postOS(List<MultipartBody.Part> data, final Os os) {
        // Final stage of an OS sync; on a non-success reply the message comes from the erroSyncOS
        // string resource.
        RetrofitClient.connect().openOS(data).enqueue(new CustomCallbackHandler<Os.OpenOSResponse>(syncContext) {
            @Override
            protected String onSuccess(Os.OpenOSResponse data) {
                String msg;
                if (data.isSuccess()) {
                    msg = "OS " + data.id + " sincronizada com sucesso.";
                } else {
                    // TODO: substituir string toda (em todo lugar) por recursos locais
                    msg = getResources().getString(R.string.erroSyncOS);
                }
                Toast.makeText(syncContext, msg, Toast.LENGTH_SHORT).show();
                return msg;
            }

            @Override
            public void onFailure(Call<Os.OpenOSResponse> call, Throwable t) {
                prefs.saveOsOfflineTemporario(os);
                super.onFailure(call, t);
            }

            @Override
            protected void onRequestDone() {

            }
        });
    }

    /**
     * Chains the second request of an SS/OS sync: adds each hierarchy code the server returns to
     * the form parts, then opens an OS when isOs is true and an SS otherwise. The parts list is
     * shared and grows in place. pendente is the SS or OS being sent: a failed request puts it back
     * in its stored list.
     */
    private void loadHierarchy(String qrCodeTypeSync, String codigo, final List<MultipartBody.Part> data, final Boolean isOs, final Object pendente) {
        RetrofitClient.connect().getHierarquia(qrCodeTypeSync, codigo).enqueue(new CustomCallbackHandler<Hierarquia>(this) {
            @Override
            protected String onSuccess(Hierarquia hierarquia) {
                if (hierarquia.DEP_CODIGO != null) {
                    // Hierarchy values come as "code - label", and only the part before the first
                    // " - " is sent: "12 - Setor A" gives "12", while a value without the
                    // separator is sent whole.
                    String dep_codigo = hierarquia.DEP_CODIGO.split(" - ")[0];
                    data.add(MultipartBody.Part.createFormData("DEP_CODIGO", dep_codigo));
                }
                if (hierarquia.SET_CODIGO != null) {
                    String set_codigo = hierarquia.SET_CODIGO.split(" - ")[0];
                    data.add(MultipartBody.Part.createFormData("SET_CODIGO", set_codigo));
                }
                if (hierarquia.PROC_CODIG != null) {
                    String proc_codigo = hierarquia.PROC_CODIG.split(" - ")[0];
                    data.add(MultipartBody.Part.createFormData("PROC_CODIG", proc_codigo));
                }
                if (hierarquia.CEL_CODIGO != null) {
                    String cel_codigo = hierarquia.CEL_CODIGO.split(" - ")[0];
                    data.add(MultipartBody.Part.createFormData("CEL_CODIGO", cel_codigo));
                }
                if (hierarquia.CC_CODIGO != null) {
                    String cc_codigo = hierarquia.CC_CODIGO.split(" - ")[0];
                    data.add(MultipartBody.Part.createFormData("CC_CODIGO", cc_codigo));
                }
                // These parts are appended after those from the type lookup, so MAQ_CODIGO,
                // TAG_CODIGO, EQUI_CODIG or TIP_OS_COD may appear twice in the form.
                if (hierarquia.MAQ_CODIGO != null) {
                    String maq_codigo = hierarquia.MAQ_CODIGO.split(" - ")[0];
                    data.add(MultipartBody.Part.createFormData("MAQ_CODIGO", maq_codigo));
                }
                if (hierarquia.TAG_CODIGO != null) {
                    String tag_codigo = hierarquia.TAG_CODIGO.split(" - ")[0];
                    data.add(MultipartBody.Part.createFormData("TAG_CODIGO", tag_codigo));
                }
                if (hierarquia.EQUI_CODIG != null) {
                    String equi_codigo = hierarquia.EQUI_CODIG.split(" - ")[0];
                    data.add(MultipartBody.Part.createFormData("EQUI_CODIG", equi_codigo));
                }
                if (hierarquia.SINT_CODIG != null) {
                    String sint_codigo = hierarquia.SINT_CODIG.split(" - ")[0];
                    data.add(MultipartBody.Part.createFormData("SINT_CODIG", sint_codigo));
                }
                if (hierarquia.FUNCI_CODI != null) {
                    String funci_codi = hierarquia.FUNCI_CODI.split(" - ")[0];
                    data.add(MultipartBody.Part.createFormData("FUNCI_CODI", funci_codi));
                }
                if (hierarquia.TIP_OS_COD != null) {
                    String tip_os_cod = hierarquia.TIP_OS_COD.split(" - ")[0];
                    data.add(MultipartBody.Part.createFormData("TIP_OS_COD", tip_os_cod));
                }

                // isOs is unboxed here. Both callers pass a literal, and the cast of pendente must
                // match it.
                if (isOs)
                    postOS(data, (Os) pendente);
                else
                    postSS(data, (Ss) pendente);

                return null;
            }

            @Override
            public void onFailure(Call<Hierarquia> call, Throwable t) {
                if (isOs)
                    prefs.saveOsOfflineTemporario((Os) pendente);
                else
                    prefs.saveSsOfflineTemporario((Ss) pendente);
                super.onFailure(call, t);
            }

            @Override
            protected void onRequestDone() {

            }
        });
    }

    public void setQrCodeType(String code) {
        // Maps a server asset type to the form field name, used both as the part name and as the
        // hierarchy key. Any other code leaves qrCodeTypeSync as it was.
        switch(code){
            case "EQUIPAMENTO":
                qrCodeTypeSync = "EQUI_CODIG";
                break;
            case "TAG":
                qrCodeTypeSync = "TAG_CODIGO";
                break;
            case "MAQUINA":
                qrCodeTypeSync = "MAQ_CODIGO";
                break;
        }
    }

}
