/*
 * Keeps the app's local state in Android SharedPreferences: plain strings, and lists of model
 * objects stored as JSON text that Gson produces and parses. One lazily created instance, obtained
 * through getInstance, owns the main preferences file and also fills the static storeSubDomain
 * handle for a second file. Offline writers follow a read-modify-write path: they load the current
 * list under a key, change it in memory and serialise the whole list back. The clear methods drop
 * a key, so the next read yields an empty list or null depending on the getter. Each notification
 * save is pushed to the registered observers.
 */
package sigma2.android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import sigma2.android.activity.AreaExecucao;
import sigma2.android.model.Assinatura;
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
import sigma2.android.model.SigmaNotification;
import sigma2.android.model.Sintoma;
import sigma2.android.model.Ss;
import sigma2.android.model.Tag;
import sigma2.android.model.TempoImprodutivo;
import sigma2.android.model.TipoOs;
import sigma2.android.model.Usuario;
import sigma2.android.model.WorkOffline;

public class PreferencesManager {

    /**
     * Created on the first getInstance call and kept in this static field; later calls return the
     * same object.
     */
    private static PreferencesManager instance;

    /**
     * Handle to the second preferences file. It is static and assigned only inside the
     * constructor, so it stays null until getInstance has run once.
     */
    public static   SharedPreferences storeSubDomain;

    /**
     * Keys for single values and lists in the main file. These are not final, so they cannot serve
     * as case labels in getOfflineList, and reassigning one anywhere would change where its data
     * is read and written.
     */
    public static String DOMAIN = "DOMAIN",
            CURRENT_USER = "CURRENT_USER",
            CURRENT_PASSWORD = "CURRENT_PASSWORD",
            CURRENT_FUNCIONARIO = "CURRENT_FUNCIONARIO",
            NOTIFICATIONS = "NOTIFICATIONS",
            WORK_OFFLINE = "WORK_OFFLINE",
            LAST_DAY_LOGIN = "LAST_DAY_LOGIN",
            CURRENT_WORK_OFFLINE = "CURRENT_WORK_OFFLINE",
            LAST_DOMAIN = "LAST_DOMAIN";


    /**
     * Keys for the main offline lists of orders and requests, read by getOsOffline and
     * getSsOffline and extended by their save methods.
     */
    public static String
            OS_OFFLINE = "OS_OFFLINE",
            SS_OFFLINE = "SS_OFFLINE";

    /**
     * Keys for further offline lists; each getter returns an empty list when its key is absent,
     * and each append method rewrites the whole JSON array.
     */
    public static String
            OS_OFFLINE_NEW = "OS_OFFLINE_NEW",
            OS_OFFLINE_TEMP = "OS_OFFLINE_TEMP",
            SS_OFFLINE_TEMP = "SS_OFFLINE_TEMP",
            HORAS_TRAB_TEMP = "HORAS_TRAB_TEMP",
            TEMPOIMPRODUTIVO_TEMP = "TEMPOIMPRODUTIVO_TEMP",
            PECAS_TEMP = "PECAS_TEMP",
            ETAPAS = "ETAPAS",
            ETAPAS_TEMP = "ETAPAS_TEMP";

    /**
     * Final constants, so getOfflineList can switch on them. OFFLINE_LISTASSINATURA stores under
     * the string OFFLINE_ASSINATURA. OFFLINE_LIST_CONCL_OS has no case in that switch, so reading
     * it there yields an empty list.
     */
    public static final String
            OFFLINE_LIST_CONCL_OS = "OFFLINE_LIST_CONCL_OS",
            OFFLINE_LISTSERVPADRAO = "OFFLINE_LISTSERVPADRAO",
            OFFLINE_LISTCENTRODECUSTOS = "OFFLINE_LISTCENTRODECUSTOS",
            OFFLINE_LISTTIPOOS = "OFFLINE_LISTTIPOOS",
            OFFLINE_LISTPRIORIDADES = "OFFLINE_LISTPRIORIDADES",
            PECAS = "PECAS",
            OFFLINE_LISTPROCESSOS = "OFFLINE_LISTPROCESSOS",
            OFFLINE_LISTMAQUINA = "OFFLINE_LISTMAQUINA",
            OFFLINE_LISTEQUIPAMENTO = "OFFLINE_LISTEQUIPAMENTO",
            OFFLINE_LISTSINTOMA = "OFFLINE_LISTSINTOMA",
            OFFLINE_LISTUSUARIO = "OFFLINE_LISTUSUARIO",
            OFFLINE_LISTFUNCIONARIO = "OFFLINE_LISTFUNCIONARIO",
            OFFLINE_LISTOS = "OFFLINE_LISTOS",
            OFFLINE_LISTASSINATURA = "OFFLINE_ASSINATURA",
            OFFLINE_LISTAREA = "OFFLINE_LISTAREA",
            OFFLINE_LISTPARADA = "OFFLINE_LISTPARADA",
            OFFLINE_LISTCELULA = "OFFLINE_LISTCELULA",
            OFFLINE_LISTSETOR = "OFFLINE_LISTSETOR",
            OFFLINE_LISTTAGS = "OFFLINE_LISTTAGS",
            OFFLINE_LISTDEP = "OFFLINE_LISTDEP";

    public static String DB_ID = "DB_ID";

    public static String CELULAR = "CELULAR";

    public static String CURRENT_DB_NAME = "SINGLE";
    /**
     * Key for the system parameter list; getSystemParams returns null, not an empty list, when
     * nothing was saved.
     */
    public static String SYSTEM_PARAMS = "SYSTEM_PARAMS";
    public static String TIPOS_OS = "TIPOS_OS";
    public static String FUNCIONARIOS = "FUNCIONARIOS";

    /**
     * Observers told of notification changes. Duplicates are kept, and each observer stays
     * registered in this singleton until removeNotificationObservable is called.
     */
    private ArrayList<NotificationObservable> notificationObservables;

    /**
     * Main preferences file behind every read and write in this class except the storeSubDomain
     * handle.
     */
    private SharedPreferences sharedPreferences;

    /**
     * Private so that instances come only from getInstance. The context is used here to open both
     * files in private mode and is not stored.
     */
    private PreferencesManager(Context context) {
        notificationObservables = new ArrayList<>();
        sharedPreferences = context.getSharedPreferences("SigmaAppPreferences", Context.MODE_PRIVATE);
        storeSubDomain = context.getSharedPreferences("loadPublicity",Context.MODE_PRIVATE);
    }


    /**
     * Lazy singleton: the context passed on the first call opens the files, and contexts passed on
     * later calls are ignored.
     */
    public static PreferencesManager getInstance(Context context) {
        if (instance == null) {
            instance = new PreferencesManager(context);
        }

        return instance;
    }

    /**
     * apply updates the in-memory values at once and writes to disk in the background, so a load
     * right after sees the new value. A null data removes the key, which is how the clear methods
     * below work.
     */
    public void save(String key, String data) {
        sharedPreferences.edit().putString(key, data).apply();
    }

    /**
     * Wipes every key in the main file, offline lists and notifications included; the
     * storeSubDomain file is left untouched.
     */
    public void clear() {
        sharedPreferences.edit().clear().apply();
    }

    public void delete(String key) {
        sharedPreferences.edit().remove(key).apply();
    }

    /**
     * Returns the empty string, not null, when the key is absent or was cleared.
     */
    public String load(String key) {
        return sharedPreferences.getString(key, "");
    }

    /**
     * Serialises the whole list to a JSON array and overwrites the key. The matching getter must
     * parse it with the same element class.
     */
    public <T> void setList(String PREFERENCES_KEY, List<T> list) {
        Gson gson = new Gson();
        String json = gson.toJson(list);
        save(PREFERENCES_KEY, json);
    }

    /**
     * Salva parâmetros do sistema
     **/
    public void saveSystemParams(List<OpenSSConfig> configs) {
        setList(SYSTEM_PARAMS, configs);
    }

    /**
     * Returns null when nothing was saved. Otherwise the result is a fixed-size list backed by the
     * parsed array, so add or remove on it throws UnsupportedOperationException.
     */
    public List<OpenSSConfig> getSystemParams() {
        String json = sharedPreferences.getString(SYSTEM_PARAMS, null);
        if (json != null) {
            OpenSSConfig[] loadedData = new Gson().fromJson(json, OpenSSConfig[].class);
            return Arrays.asList(loadedData);
        }
        return null;
    }

    public void saveListTipoOS(List<TipoOs> tiposOs) {
        setList(TIPOS_OS, tiposOs);
    }

    public void saveFuncionarios(List<Funcionario> list) {
        setList(FUNCIONARIOS, list);
    }

    /**
     * PECAS is shared: getPecas, getOfflineList(PECAS) and clearPeca all use this key.
     */
    public void savePecas(List<Peca> list) {
        setList(PECAS, list);
    }

    /**
     * Same contract as getSystemParams: null when absent, otherwise a fixed-size list.
     */
    public List<TipoOs> getListTipoOS() {
        String json = sharedPreferences.getString(TIPOS_OS, null);
        if (json != null) {
            TipoOs[] loadedData = new Gson().fromJson(json, TipoOs[].class);
            return Arrays.asList(loadedData);
        }
        return null;
    }

    /**
     * Null when absent, which includes after clearFuncionario; otherwise a fixed-size list.
     */
    public List<Funcionario> getFuncionarios() {
        String json = sharedPreferences.getString(FUNCIONARIOS, null);
        if (json != null) {
            Funcionario[] loadedData = new Gson().fromJson(json, Funcionario[].class);
            return Arrays.asList(loadedData);
        }
        return null;

    }

    public List<Peca> getPecas() {
        String json = sharedPreferences.getString(PECAS, null);
        if (json != null) {
            Peca[] loadedData = new Gson().fromJson(json, Peca[].class);
            return Arrays.asList(loadedData);
        }
        return null;
    }

    /**
     * Returns the stored order reversed in a new mutable list; stored [a, b, c] comes back as [c,
     * b, a]. When nothing is stored it returns an empty list rather than null.
     */
    public List<SigmaNotification> getNotifications() {
        String json = sharedPreferences.getString(NOTIFICATIONS, null);
        if (json != null) {
            Gson gson = new Gson();
            SigmaNotification[] loadedData = gson.fromJson(json, SigmaNotification[].class);
            List<SigmaNotification> listSorted = new ArrayList<>(Arrays.asList(loadedData));
            Collections.reverse(listSorted);
            return listSorted;
        }
        return new ArrayList<>();
    }

    /**
     * Returns a mutable copy, or an empty list plus a debug log line when the key is absent.
     */
    public List<WorkOffline> getWorkOffline() {

        String json = sharedPreferences.getString(WORK_OFFLINE, null);
        if (json != null) {
            Gson gson = new Gson();
            WorkOffline[] loadedData = gson.fromJson(json, WorkOffline[].class);
            return new ArrayList<>(Arrays.asList(loadedData));
        }
        Log.d("workoffline", "======> WORK OFFLINE: ");
        return new ArrayList<>();
    }

    /**
     * Overwrites the whole list, then calls each observer with a fresh read. Because
     * getNotifications reverses, observers receive the list in the opposite order to the one
     * passed in.
     */
    public void saveNotifications(List<SigmaNotification> notifications) {
        setList(NOTIFICATIONS, notifications);
        // The registered observers learn of the change, with the list as getNotifications reads it.
        for (NotificationObservable notificationObservable : notificationObservables) {
            notificationObservable.onNotificationChanged(getNotifications());
        }
    }

    /**
     * CARREGA LISTA OFFLINE
     **/
    public <T> ArrayList<T> getOfflineList(String PREFERENCES_KEY) {
        // The key decides which model class Gson parses into. Absent JSON, or a key without a
        // case, leaves loadedData null and the method returns an empty list.
        String json = sharedPreferences.getString(PREFERENCES_KEY, null);
        Gson gson = new Gson();
        Object[] loadedData = null;
        if (json != null) {
            // Only compile-time constants can label these cases. OFFLINE_LISTOS is parsed into raw
            // HashMap objects rather than a model class, so callers get maps of field names to
            // values.
            switch (PREFERENCES_KEY) {
                case OFFLINE_LISTSERVPADRAO:
                    loadedData = gson.fromJson(json, ServicoPadrao[].class);
                    break;
                case OFFLINE_LISTCENTRODECUSTOS:
                    loadedData = gson.fromJson(json, CentroDeCusto[].class);
                    break;
                case OFFLINE_LISTTIPOOS:
                    loadedData = gson.fromJson(json, TipoOs[].class);
                    break;
                case OFFLINE_LISTPRIORIDADES:
                    loadedData = gson.fromJson(json, Prioridade[].class);
                    break;
                case PECAS:
                    loadedData = gson.fromJson(json, Peca[].class);
                    break;
                case OFFLINE_LISTPROCESSOS:
                    loadedData = gson.fromJson(json, Processo[].class);
                    break;
                case OFFLINE_LISTMAQUINA:
                    loadedData = gson.fromJson(json, Maquina[].class);
                    break;
                case OFFLINE_LISTEQUIPAMENTO:
                    loadedData = gson.fromJson(json, Equipamento[].class);
                    break;
                case OFFLINE_LISTSINTOMA:
                    loadedData = gson.fromJson(json, Sintoma[].class);
                    break;
                case OFFLINE_LISTUSUARIO:
                    loadedData = gson.fromJson(json, Usuario[].class);
                    break;
                case OFFLINE_LISTFUNCIONARIO:
                    loadedData = gson.fromJson(json, Funcionario[].class);
                    break;
                case OFFLINE_LISTOS:
                    loadedData = gson.fromJson(json, HashMap[].class);
                    break;
                case OFFLINE_LISTASSINATURA:
                    loadedData = gson.fromJson(json, Assinatura[].class);
                    break;
                case OFFLINE_LISTAREA:
                    loadedData = gson.fromJson(json, AreaExecucao[].class);
                    break;
                case OFFLINE_LISTPARADA:
                    loadedData = gson.fromJson(json, Cad_paradafunc[].class);
                    break;
                case OFFLINE_LISTCELULA:
                    loadedData = gson.fromJson(json, Celula[].class);
                    break;
                case OFFLINE_LISTSETOR:
                    loadedData = gson.fromJson(json, Setor[].class);
                    break;
                case OFFLINE_LISTTAGS:
                    loadedData = gson.fromJson(json, Tag[].class);
                    break;
                case OFFLINE_LISTDEP:
                    loadedData = gson.fromJson(json, Departamento[].class);
                    break;
            }
            if (loadedData != null) {
                // The cast is unchecked because T is erased; a caller that picks a T not matching
                // the key gets a ClassCastException only when it reads an element.
                return new ArrayList<>(Arrays.asList((T[]) loadedData));
            }
        }
        return new ArrayList<>();
    }


    /**
     * Overwrites the key with the JSON of the list; the key should be one that getOfflineList can
     * parse back.
     */
    public void saveOfflineList(List<?> list, String PREFERENCES_KEY) {
        setList(PREFERENCES_KEY, list);
    }

    /**
     * Behaves exactly like saveOfflineList.
     */
    public void saveConclusaoOfflineList(List<?> list, String PREFERENCES_KEY) {
        setList(PREFERENCES_KEY, list);
    }

    /**
     * Registering the same observer twice makes it fire twice per save.
     */
    public void addNotificationObservable(NotificationObservable notificationObservable) {
        notificationObservables.add(notificationObservable);
    }


    /**
     * Called synchronously, on the thread that runs saveNotifications.
     */
    public interface NotificationObservable {
        void onNotificationChanged(List<SigmaNotification> sigmaNotifications);
    }

    /**
     * Removes only the first occurrence of an observer registered more than once.
     */
    public void removeNotificationObservable(NotificationObservable notificationObservable) {
        notificationObservables.remove(notificationObservable);
    }

    /**
     * SALVA OFFLINES
     **/
    public void saveOsOffline(Os os) {
        // Appends at the end. OS_CODIGO is not checked, so saving the same order twice stores it
        // twice.
        ArrayList<Os> offlineData = getOsOffline();
        offlineData.add(os);
        setList(OS_OFFLINE, offlineData);
    }
    /**
     * Removes the first stored order whose OS_CODIGO equals the given one. Stored entries need a
     * non-null OS_CODIGO because equals is called on them. With no match, nothing is written.
     */
    public void removeOsOffline(Os os){
        ArrayList<Os> osOffline = getOsOffline();
        for (Os osOfflineData : osOffline){
            if(osOfflineData.OS_CODIGO.equals(os.OS_CODIGO)){
                osOffline.remove(osOfflineData);
                // An emptied list is dropped as a key instead of being stored as an empty array;
                // either way getOsOffline then returns an empty list.
                if(osOffline.size() == 0){
                    clearOsOffline();
                }else{
                    //refazer o array
                    clearOsOffline();
                    setList(OS_OFFLINE,osOffline);
                }
                // The break is required: removing from the list inside the for-each loop and then
                // advancing its iterator would throw ConcurrentModificationException.
                break;
            }
        }
    }
    /**
     * Replaces the stored order that has the same OS_CODIGO and moves the new version to the
     * front. For stored [A, B, C] and an updated B, the result is [B', A, C]. Returns false and
     * writes nothing when no code matches.
     */
    public boolean updateOSOffline(Os os){
        ArrayList<Os> osOffline = getOsOffline();
        Log.i("teste", "isConclu: "+ os.isConclu);
        for (Os osOfflineData : osOffline) {
            if(osOfflineData.OS_CODIGO.equals(os.OS_CODIGO)) {
                osOffline.remove(osOfflineData);
                osOffline.add(0,os);
                setList(OS_OFFLINE,osOffline);
                // Returning right after the removal keeps the for-each loop from advancing over
                // the modified list.
                return true;
            }
        }
        return false;
    }

    /**
     * Appends every given order to the end, keeping their order.
     */
    public void saveListOsOffline(List<Os> oss) {
        ArrayList<Os> offlineData = getOsOffline();
        offlineData.addAll(oss);
        setList(OS_OFFLINE, offlineData);
    }

    /**
     * Writes to TEMPOIMPRODUTIVO_TEMP, the same key that saveTempoImprodutivoTemporario uses, so
     * the two methods behave the same.
     */
    public void saveTempoImprodutivo(TempoImprodutivo tempoImp) {
        ArrayList<TempoImprodutivo> tmpImprodutivos = getTempoImprodutivoTemporario();
        tmpImprodutivos.add(tempoImp);
        setList(TEMPOIMPRODUTIVO_TEMP, tmpImprodutivos);
    }

    public void saveOsOfflineTemporario(Os os) {
        ArrayList<Os> offlineData = getOsOfflineTemporario();
        offlineData.add(os);
        setList(OS_OFFLINE_TEMP, offlineData);
    }

    /**
     * Appends a batch of requests to the stored list.
     */
    public void saveSsOffline(List<Ss> ss) {
        ArrayList<Ss> offlineData = getSsOffline();
        offlineData.addAll(ss);
        setList(SS_OFFLINE, offlineData);
    }

    public void saveSsOfflineTemporario(Ss ss) {
        ArrayList<Ss> offlineData = getSsOfflineTemporario();
        offlineData.add(ss);
        setList(SS_OFFLINE_TEMP, offlineData);
    }

    /**
     * Like the other temporary appends, this reads the list, adds one item and rewrites the whole
     * array under its own key.
     */
    public void saveHorasTrabTemporario(HorasTrab horasTrab) {
        ArrayList<HorasTrab> horasTrabs = getHorasTrabTemporario();
        horasTrabs.add(horasTrab);
        setList(HORAS_TRAB_TEMP, horasTrabs);
    }

    public void saveTempoImprodutivoTemporario(TempoImprodutivo tempoImprodutivo) {
        ArrayList<TempoImprodutivo> tempoImprodutivos = getTempoImprodutivoTemporario();
        tempoImprodutivos.add(tempoImprodutivo);
        setList(TEMPOIMPRODUTIVO_TEMP, tempoImprodutivos);
    }

    public void savePecaTemporario(Peca peca) {
        ArrayList<Peca> pecas = getPecasTemporario();
        pecas.add(peca);
        setList(PECAS_TEMP, pecas);
    }

    /**
     * Appends one step to the ETAPAS list, which clearEtapasOffline removes.
     */
    public void saveEtapas(Etapa etapa) {
        ArrayList<Etapa> etapas = getEtapas();
        etapas.add(etapa);
        setList(ETAPAS, etapas);
    }

    /**
     * Creates one Etapa per MPREV_ORDE entry, all tagged with the same OS_CODIGO, and appends
     * them. For OS_CODIGO "10" and ["1", "2"], two records are added. MPREV_ORDE must not be null.
     * An empty list still rewrites the existing temporary steps unchanged.
     */
    public void saveEtapasTemporario(String OS_CODIGO, ArrayList<String> MPREV_ORDE) {
        ArrayList<Etapa> etapas = getEtapasTemporario();

        if (MPREV_ORDE.size() > 0) {
            for (String mprevOrde : MPREV_ORDE) {
                Etapa etapa = new Etapa();
                etapa.OS_CODIGO = OS_CODIGO;
                etapa.MPREV_ORDE = mprevOrde;
                etapas.add(etapa);
            }
        }
        setList(ETAPAS_TEMP, etapas);
    }


    /**
     * LIMPA SHARED PREFERENCES
     **/

    public void clearOsOffline() {
        // Saving null removes the key, so getOsOffline afterwards returns an empty list.
        save(OS_OFFLINE, null);
    }

    public void clearOsOfflineTemp() {
        save(OS_OFFLINE_TEMP, null);
    }

    public void clearSsOffline() {
        save(SS_OFFLINE, null);
    }

    public void clearSsOfflineTemp() {
        save(SS_OFFLINE_TEMP, null);
    }

    public void clearHorasTrabTemp() {
        save(HORAS_TRAB_TEMP, null);
    }

    public void clearPecaTemp() {
        save(PECAS_TEMP, null);
    }

    public void clearEtapaTemp() {
        save(ETAPAS_TEMP, null);
    }

    /**
     * Removes the PECAS key shared by getPecas and getOfflineList(PECAS); getPecas then returns
     * null.
     */
    public void clearPeca() {
        save(PECAS, null);
    }

    /**
     * Removes FUNCIONARIOS; getFuncionarios then returns null.
     */
    public void clearFuncionario() {
        save(FUNCIONARIOS, null);
    }

    public void clearEtapasOffline() {
        save(ETAPAS, null);
    }

    /**
     * Reads the separate OS_OFFLINE_NEW list, which is independent of OS_OFFLINE. Returns a
     * mutable list, empty if the key is absent.
     */
    public ArrayList<Os> getOsOfflineNew() {
        String json = sharedPreferences.getString(PreferencesManager.OS_OFFLINE_NEW, null);

        if (json != null) {
            Gson gson = new Gson();
            Os[] loadedData = gson.fromJson(json, Os[].class);
            return new ArrayList<>(Arrays.asList(loadedData));
        }

        return new ArrayList<>();
    }

    public void saveOsOfflineNew(Os os) {
        ArrayList<Os> offlineData = getOsOfflineNew();
        offlineData.add(os);
        setList(OS_OFFLINE_NEW, offlineData);
    }

    /**
     * Same matching and removal rules as removeOsOffline, applied to OS_OFFLINE_NEW.
     */
    public void removeOsOfflineNew(Os os){
        ArrayList<Os> osOffline = getOsOfflineNew();
        for (Os osOfflineData : osOffline){
            if(osOfflineData.OS_CODIGO.equals(os.OS_CODIGO)){
                osOffline.remove(osOfflineData);
                if(osOffline.size() == 0){
                    clearOsOfflineNew();
                }else{
                    //refazer o array
                    clearOsOfflineNew();
                    setList(OS_OFFLINE_NEW,osOffline);
                }
                // Stops the loop before its iterator sees the modified list.
                break;
            }
        }
    }

    public void clearOsOfflineNew() {
        save(OS_OFFLINE_NEW, null);
    }

    /**
     * GETTERS
     **/

    public ArrayList<Os> getOsOffline() {
        // Returns a new mutable copy on each call; changes to it persist only when written back
        // through setList under OS_OFFLINE.
        String json = sharedPreferences.getString(OS_OFFLINE, null);

        if (json != null) {
            Gson gson = new Gson();
            Os[] loadedData = gson.fromJson(json, Os[].class);
            return new ArrayList<>(Arrays.asList(loadedData));
        }

        return new ArrayList<>();
    }


    public ArrayList<Ss> getSsOffline() {
        String json = sharedPreferences.getString(SS_OFFLINE, null);

        if (json != null) {
            Gson gson = new Gson();
            Ss[] loadedData = gson.fromJson(json, Ss[].class);
            return new ArrayList<>(Arrays.asList(loadedData));
        }

        return new ArrayList<>();
    }

    public ArrayList<Os> getOsOfflineTemporario() {
        String json = sharedPreferences.getString(OS_OFFLINE_TEMP, null);

        if (json != null) {
            Gson gson = new Gson();
            Os[] loadedData = gson.fromJson(json, Os[].class);
            return new ArrayList<>(Arrays.asList(loadedData));
        }

        return new ArrayList<>();
    }

    /**
     * Private; it feeds saveTempoImprodutivo and saveTempoImprodutivoTemporario.
     */
    private ArrayList<TempoImprodutivo> getTempoImprodutivoTemporario() {
        String json = sharedPreferences.getString(TEMPOIMPRODUTIVO_TEMP, null);

        if (json != null) {
            Gson gson = new Gson();
            TempoImprodutivo[] loadedData = gson.fromJson(json, TempoImprodutivo[].class);
            return new ArrayList<>(Arrays.asList(loadedData));
        }

        return new ArrayList<>();
    }

    public ArrayList<Ss> getSsOfflineTemporario() {
        String json = sharedPreferences.getString(SS_OFFLINE_TEMP, null);

        if (json != null) {
            Gson gson = new Gson();
            Ss[] loadedData = gson.fromJson(json, Ss[].class);
            return new ArrayList<>(Arrays.asList(loadedData));
        }

        return new ArrayList<>();
    }

    public ArrayList<HorasTrab> getHorasTrabTemporario() {
        String json = sharedPreferences.getString(HORAS_TRAB_TEMP, null);

        if (json != null) {
            Gson gson = new Gson();
            HorasTrab[] loadedData = gson.fromJson(json, HorasTrab[].class);
            return new ArrayList<>(Arrays.asList(loadedData));
        }

        return new ArrayList<>();
    }

    public ArrayList<Peca> getPecasTemporario() {
        String json = sharedPreferences.getString(PECAS_TEMP, null);

        if (json != null) {
            Gson gson = new Gson();
            Peca[] loadedData = gson.fromJson(json, Peca[].class);
            return new ArrayList<>(Arrays.asList(loadedData));
        }

        return new ArrayList<>();
    }

    /**
     * Steps stored under ETAPAS by saveEtapas, or an empty list.
     */
    public ArrayList<Etapa> getEtapas() {
        String json = sharedPreferences.getString(ETAPAS, null);

        if (json != null) {
            Gson gson = new Gson();
            Etapa[] loadedData = gson.fromJson(json, Etapa[].class);
            return new ArrayList<>(Arrays.asList(loadedData));
        }

        return new ArrayList<>();
    }

    /**
     * Steps from ETAPAS_TEMP, the key that clearEtapaTemp removes, or an empty list.
     */
    public ArrayList<Etapa> getEtapasTemporario() {
        String json = sharedPreferences.getString(ETAPAS_TEMP, null);

        if (json != null) {
            Gson gson = new Gson();

            Etapa[] loadedData = gson.fromJson(json, Etapa[].class);
            return new ArrayList<>(Arrays.asList(loadedData));
        }
        return new ArrayList<>();
    }
}
