/*
 * Declares the server's HTTP endpoints as a Retrofit interface: a Retrofit instance turns it into
 * a proxy whose methods each build a Call, and nothing is sent until that Call is executed or
 * enqueued. Reads use GET with query strings. Simple writes send form-encoded fields, and uploads
 * send multipart parts built by the caller. Most replies are wrapped in SigmaResponse and decoded
 * by the converter configured on that Retrofit instance. Many lookup lists share one paging and
 * filter scheme, and the hierarchy records come in create, update and delete groups.
 */
package sigma2.android.service;

import java.util.ArrayList;
import java.util.List;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Url;

import sigma2.android.activity.AreaExecucao;
import sigma2.android.activity.AssinaturaActivity;
import sigma2.android.model.Assinatura;
import sigma2.android.model.Cad_paradafunc;
import sigma2.android.model.Camposreq;
import sigma2.android.model.Causa;
import sigma2.android.model.Celula;
import sigma2.android.model.CentroDeCusto;
import sigma2.android.model.Checklist;
import sigma2.android.model.ChecklistDetail;
import sigma2.android.model.Database;
import sigma2.android.model.Defeito;
import sigma2.android.model.Departamento;
import sigma2.android.model.Equipamento;
import sigma2.android.model.Etapa;
import sigma2.android.model.Funcionario;
import sigma2.android.model.Hierarquia;
import sigma2.android.model.HorasTrab;
import sigma2.android.model.Image;
import sigma2.android.model.Legenda;
import sigma2.android.model.LoginResponse;
import sigma2.android.model.Maquina;
import sigma2.android.model.OpenSSConfig;
import sigma2.android.model.Os;
import sigma2.android.model.Peca;
import sigma2.android.model.Pendencia;
import sigma2.android.model.Prioridade;
import sigma2.android.model.Processo;
import sigma2.android.model.QrCodeResponse;
import sigma2.android.model.ServicoPadrao;
import sigma2.android.model.Setor;
import sigma2.android.model.Sintoma;
import sigma2.android.model.Solucao;
import sigma2.android.model.Ss;
import sigma2.android.model.Tag;
import sigma2.android.model.TipoOs;
import sigma2.android.model.Usuario;
import sigma2.android.service.response.AprovarSSResponse;

/**
 * Paths starting with a slash resolve against the host root of the base URL and replace any path
 * the base URL has. The few without a leading slash, such as api/me/horastrab and
 * api/os/concluir_app, are appended to the base URL's own path. The two forms only reach different
 * addresses when the base URL has a path.
 */
public interface SigmaService {

    @FormUrlEncoded
    @POST("/api/login")
    Call<LoginResponse> login(@Field("username") String username, @Field("password") String password, @Field("fcm_id") String fcmId, @Field("app") String app);

    /**
     * Retrofit percent-encodes codigo into the path and throws IllegalArgumentException if it is
     * null, so a code with a slash stays in one segment.
     */
    @GET("/api/qrcode/{codigo}")
    Call<SigmaResponse<QrCodeResponse>> getQrCodeInfo(@Path("codigo") String codigo);

    /**
     * This and getOsSystemParams return the field setup of a creation form with the same
     * OpenSSConfig model, and differ only in path.
     */
    @GET("/api/ss/forms/cadastro")
    Call<SigmaResponse<List<OpenSSConfig>>> getSystemParams();

    @GET("/api/os/forms/cadastro")
    Call<SigmaResponse<List<OpenSSConfig>>> getOsSystemParams();

    @GET("/api/os/forms/intervencao")
    Call<SigmaResponse<List<Camposreq>>> getCamposIntervencao();

    /**
     * The payload is typed as Object, so it arrives in whatever generic form the configured
     * converter produces, and callers must inspect its structure themselves.
     */
    @GET("/api/qrcode/{codigo}/tipos")
    Call<SigmaResponse<Object>> getQRCodeTipo(@Path("codigo") String codigo);

    @GET("/api/qrcode/{codigo}/fichas")
    Call<SigmaResponse<List<QrCodeResponse.Ficha>>> getFichas(@Path("codigo") String codigo);

    @GET("/api/qrcode/{codigo}/progs")
    Call<SigmaResponse<List<QrCodeResponse.Prog>>> getProgs(@Path("codigo") String codigo);

    /**
     * limit and page are primitives and are always sent. w and q are dropped when null, so passing
     * null for both fetches an unfiltered page.
     */
    @GET("/api/ss")
    Call<SigmaResponse<List<Ss>>> getSS(@Query("limit") int limit, @Query("page") int page, @Query("w") String filter, @Query("q") String query);

    @GET("/api/os")
    Call<SigmaResponse<List<Os>>> getOs(@Query("limit") int limit, @Query("page") int page, @Query("w") String filter, @Query("q") String query);

    /**
     * Hits the same /api/os endpoint as getOs and getOsList. Retrofit names each query key, so the
     * differing parameter order only changes the key order in the URL. What sets this method apart
     * is the decoded item type, Os.OsV2 with a String argument.
     */
    @GET("/api/os")
    Call<SigmaResponse<List<Os.OsV2<String>>>> getOsListStringAssCod(@Query("q") String query, @Query("w") String filter, @Query("page") int page, @Query("orderBy") String orderBy, @Query("limit") int limit);

    @GET
    Call<SigmaResponse<List<Os>>> getOsByID(@Url String url);

    /**
     * Reads concluded orders from /api/osconclu with the same limit, page, w and q keys as the
     * open list at /api/os.
     */
    @GET("/api/osconclu")
    Call<SigmaResponse<List<Os>>> getOsConclu(@Query("limit") int limit, @Query("page") int page, @Query("w") String filter, @Query("q") String query);

    @GET("/api/osconclu")
    Call<SigmaResponse<List<Os.OsV2<String>>>> getOsConcluListStringAssCod(@Query("q") String query, @Query("w") String filter, @Query("page") int page, @Query("orderBy") String orderBy, @Query("limit") int limit);

    /**
     * The history arrives as one String payload rather than a list of records.
     */
    @GET("/api/ss/historico")
    Call<SigmaResponse<String>> getSSHistory(@Query("codigo") String codigo);

    @GET("/api/os")
    Call<SigmaResponse<List<Os>>> getOsList(@Query("q") String query, @Query("w") String filter, @Query("page") int page, @Query("orderBy") String orderBy, @Query("limit") int limit);

    @GET("/api/osconclu")
    Call<SigmaResponse<List<Os>>> getOsConcluList(@Query("q") String query, @Query("w") String filter, @Query("page") int page, @Query("orderBy") String orderBy, @Query("limit") int limit);

    /**
     * fields, q, w and orderBy are strings left out when null, while limit and page are ints and
     * always sent. The same six keys, in this order, recur in getAssinaturas and in the lookup
     * lists from getCelulas to getPecaOS; getMaquinas adds extra keys.
     */
    @GET("/api/usuarios")
    Call<SigmaResponse<List<Usuario>>> getUsuarios(@Query("fields") String fields, @Query("q") String query, @Query("w") String filter, @Query("orderBy") String orderBy, @Query("limit") int limit, @Query("page") int page);

    /**
     * concluida is sent as text next to codigo, so the caller picks the flag's textual form. A
     * null value drops the key.
     */
    @GET("/api/os/historico")
    Call<SigmaResponse<String>> getOsHistory(@Query("concluida") String concluida, @Query("codigo") String codigo);

    /**
     * Uses the order's code as a path segment but decodes the payload as a list of Etapa.
     * postEtapa writes to the etapas sub-path of the same code.
     */
    @GET("/api/os/{codigo}")
    Call<SigmaResponse<List<Etapa>>> getEtapas(@Path("codigo") String codigo);

    @GET("/api/me/horastrab")
    Call<SigmaResponse<HorasTrab>> getHorasTrab();

    /**
     * Order images and request images (getImages) use different endpoints and different query
     * keys, os_codigo and ss_codigo.
     */
    @GET("/api/imagens_os")
    Call<SigmaResponse<List<Image>>> getImagesOs(@Query("os_codigo") String os_codigo);

    @GET("/api/imagens_ss")
    Call<SigmaResponse<List<Image>>> getImages(@Query("ss_codigo") String ss_codigo);

    @GET("/api/os/pecas")
    Call<SigmaResponse<List<Peca>>> getOsPecas(@Query("os_codigo") String os_codigo);

    /**
     * horaInicial is passed through as given, so its date-time format is set entirely by the
     * caller.
     */
    @FormUrlEncoded
    @POST("/api/horastrab")
    Call<SigmaResponse<Object>> startWorking(@Field("os_codigo") String os_codigo, @Field("horaInicial") String horaInicial);

    /**
     * Registers a complete time span for an employee using upper-case keys, unlike inserirHoras.
     * TZ is sent alongside the start and end values.
     */
    @FormUrlEncoded
    @POST("/api/horastrab/registrar")
    Call<SigmaResponse<Object>> postHorasTrab(@Field("OS_CODIGO") String OS_CODIGO, @Field("FUNCI_CODI") String FUNCI_CODI, @Field("HT_DATA") String HT_DATA, @Field("VIRTUA_HNI") String VIRTUA_HNI, @Field("VIRTUA_HNF") String VIRTUA_HNF, @Field("HT_DESCRIC") String HT_DESCRIC, @Field("TZ") String TZ);

    /**
     * Overloaded with the next method on the same relative path. Java picks the overload by
     * argument count, and this one sends only os_codigo, descricao and tz.
     */
    @FormUrlEncoded
    @POST("api/me/horastrab")
    Call<SigmaResponse> inserirHoras(@Field("os_codigo") String os_codigo, @Field("descricao") String descricao, @Field("tz") String tz);

    /**
     * Adds hora_atual, end, dt and timezone to the same request. tz and timezone are separate
     * keys, and both are sent when non-null.
     */
    @FormUrlEncoded
    @POST("api/me/horastrab")
    Call<SigmaResponse> inserirHoras(@Field("os_codigo") String os_codigo, @Field("descricao") String descricao, @Field("tz") String tz, @Field("hora_atual") String hora_atual, @Field("end") String end, @Field("dt") String dt, @Field("timezone") String timezone);

    /**
     * Sends only a start, end and timezone triple, and the result is typed as Object, so callers
     * read its structure themselves.
     */
    @FormUrlEncoded
    @POST("/api/horastrab/valida")
    Call<SigmaResponse<Object>> validaHoras(@Field("start") String start, @Field("end") String end, @Field("timezone") String timezone);

    /**
     * The caller builds every MultipartBody.Part, including names and bodies, and Retrofit adds
     * them in list order. An empty list makes request creation fail, because OkHttp's multipart
     * builder needs at least one part.
     */
    @Multipart
    @POST("/api/ss/forms/cadastro")
    Call<Ss.OpenSSResponse> openSS(@Part List<MultipartBody.Part> params);

    /**
     * Mirrors openSS on the order form path. Its reply type, Os.OpenOSResponse, is not wrapped in
     * SigmaResponse.
     */
    @Multipart
    @POST("/api/os/forms/cadastro")
    Call<Os.OpenOSResponse> openOS(@Part List<MultipartBody.Part> params);

    /**
     * A relative path, so it is appended to the base URL's path rather than starting at the host
     * root.
     */
    @Multipart
    @POST("api/os/concluir_app")
    Call<SigmaResponse> finishOSApp(@Part List<MultipartBody.Part> params);

    /**
     * Uploads attachment parts. rotateImage posts to the girar sub-path of this same resource.
     */
    @Multipart
    @POST("/api/anexos_web")
    Call<SigmaResponse> sendFoto2(@Part List<MultipartBody.Part> params);

    /**
     * The reply type, AprovarSSResponse, is shared with aprovarSS, so both replies are decoded
     * into the same model.
     */
    @FormUrlEncoded
    @POST("/api/os/create")
    Call<AprovarSSResponse> createOs(@Field("check_cod") String check_cod, @Field("tipo_check") String tipo_check, @Field("descricao") String descricao, @Field("tipo_codigo") String tipo_codigo, @Field("os_solicit") String os_solicit, @Field("tz") String tz);

    @Multipart
    @POST("/api/testando")
    Call<SigmaResponse> sendFoto(@Part List<MultipartBody.Part> params);

    /**
     * dir is a primitive int, so it is always in the body, even when zero. codigo is left out when
     * null.
     */
    @FormUrlEncoded
    @POST("/api/anexos_web/girar")
    Call<SigmaResponse> rotateImage(@Field("codigo") String codigo, @Field("dir") int dir);

    /**
     * tempo is sent as text, so the duration's format is the caller's choice. The path is relative
     * to the base URL.
     */
    @FormUrlEncoded
    @POST("api/os/tempomaqparada")
    Call<SigmaResponse> tempoMaquinaParada(@Field("os_codigo") String os_codigo, @Field("tempo") String tempo);

    /**
     * Uses GET with the conclusion date and time as separate query parameters. Any of the three
     * that is null is dropped from the URL.
     */
    @GET("api/os/horas_maquina")
    Call<SigmaResponse<Object>> horas_maquina(@Query("codigo") String codigo, @Query("data_conclusao") String data_conclusao, @Query("hora_conclusao") String hora_conclusao);

    @FormUrlEncoded
    @POST("/api/os/{codigo}/etapas")
    Call<SigmaResponse> postEtapa(@Path("codigo") String codigo, @Field("etapas[]") List<String> etapas);

    /**
     * PARADA_CODIGO is a primitive int and is always sent. The string fields, including DATA and
     * the two times, are left out when null.
     */
    @FormUrlEncoded
    @POST("/api/parada_funci")
    Call<SigmaResponse<Object>> postTempoImpr(@Field("FUNCI_CODI") String FUNCI_CODI, @Field("OS_CODIGO") String OS_CODIGO, @Field("DESCRIC") String DESCRIC, @Field("HORA_INI") String HORA_INI, @Field("HORA_FIM") String HORA_FIM, @Field("PARADA_CODIGO") int PARADA_CODIGO, @Field("DATA") String DATA);

    /**
     * Reads a plain text file at the host root with no SigmaResponse envelope. Decoding into
     * String relies on a converter for String being registered on the Retrofit instance.
     */
    @GET("/version.txt")
    Call<String> getVersion();

    /**
     * qtd travels as a String, so the number format of the quantity is decided by the caller.
     */
    @FormUrlEncoded
    @POST("/api/os/pecas")
    Call<SigmaResponse> postPeca(@Field("os_codigo") String os_codigo, @Field("pc_codigo") String pc_codigo, @Field("qtd") String qtd, @Field("cc_codigo") String cc_codigo, @Field("codigo_lote") String codigo_lote, @Field("email") String email);

    /**
     * All four values are strings, and any null one, such as an absent MOTIVO, is omitted from the
     * body.
     */
    @FormUrlEncoded
    @POST("/api/ss/aprovar")
    Call<AprovarSSResponse> aprovarSS(@Field("APROVADO") String APROVADO, @Field("SS_CODIGO") String SS_CODIGO, @Field("MOTIVO") String MOTIVO, @Field("DH_ATUAL") String DH_ATUAL);

    /**
     * cod_assinatura_solic is an int, so it is always sent, even as 0. os_concluida is text and is
     * dropped when null.
     */
    @FormUrlEncoded
    @POST("/api/assinatura_solic")
    Call<AssinaturaActivity.AssinaturaResponse> enviaAssinaturaSolic(@Field("cod_assinatura_solic") int cod_assinatura_solic, @Field("os_codigo") String os_codigo, @Field("os_concluida") String os_concluida);

    /**
     * Takes cod as a String, while getAssinatura takes an int. Both reach the same
     * assinaturas/{cod} item path.
     */
    @Multipart
    @POST("/api/assinaturas/{cod}")
    Call<AssinaturaActivity.AssinaturaResponse> updateAssinatura(@Path("cod") String cod, @Part List<MultipartBody.Part> parts);

    @GET("/api/assinaturas/{cod}")
    Call<SigmaResponse<Assinatura>> getAssinatura(@Path("cod") int cod);

    /**
     * Posts to the collection path without a code, while updateAssinatura posts to the item path.
     */
    @Multipart
    @POST("/api/assinaturas")
    Call<AssinaturaActivity.AssinaturaResponse> createAssinatura(@Part List<MultipartBody.Part> parts);

    @GET("/api/assinaturas")
    Call<SigmaResponse<List<Assinatura>>> getAssinaturas(@Query("fields") String fields, @Query("q") String query, @Query("w") String filter, @Query("orderBy") String orderBy, @Query("limit") int limit, @Query("page") int page);

    @GET("/api/checklist/pendentes")
    Call<SigmaResponse<List<Checklist>>> getChecklist();

    @POST("/api/checklist/{checkCod}/{checkId}/reprogramar")
    Call<SigmaResponse> concluirChecklist(@Path("checkCod") String checkCod, @Path("checkId") String checkId);

    @GET("/api/checklist/{checkCod}/{checkId}")
    Call<SigmaResponse<Checklist>> getChecklistByCodId(@Path("checkCod") String checkCod, @Path("checkId") String checkId);

    /**
     * Returns one ChecklistDetail for the code. getCheckListItems fetches the detail's Item
     * entries separately from the itens sub-path.
     */
    @GET("/api/checklist/{check_cod}")
    Call<SigmaResponse<ChecklistDetail>> getChecklistDetails(@Path("check_cod") String check_cod);

    @GET("/api/checklist/{checkCod}/itens")
    Call<SigmaResponse<List<ChecklistDetail.Item>>> getCheckListItems(@Path("checkCod") String checkCod);

    /**
     * All returned data travels in the single data field, so the caller must serialize it into one
     * string beforehand.
     */
    @FormUrlEncoded
    @POST("/api/checklist/retorno")
    Call<SigmaResponse> finishCheckListAtivo(@Field("data") String data);

    @GET("/api/checklist/legendas")
    Call<SigmaResponse<ArrayList<Legenda>>> getLegendas();

    /**
     * Each code in assinaturaCods becomes its own ASSINATURA_COD[] pair. The path takes the same
     * code pair that concluirChecklist uses.
     */
    @FormUrlEncoded
    @POST("/api/checklist/{cod}/{check_id}/assinaturas")
    Call<SigmaResponse> vinculacao(@Path("cod") String cod, @Path("check_id") String checkId, @Field("ASSINATURA_COD[]") ArrayList<String> assinaturaCods);

    /**
     * Returns Hierarquia directly, without the SigmaResponse envelope. tipo and codigo are dropped
     * when null.
     */
    @GET("/api/hierarquia")
    Call<Hierarquia> getHierarquia(@Query("tipo") String tipo, @Query("codigo") String codigo);

    /**
     * Sends the push id for an email separately from login, which also carries fcm_id.
     */
    @FormUrlEncoded
    @POST("/api/login/fcmid")
    Call<SigmaResponse> fcmid(@Field("email") String email, @Field("fcm_id") String fcmId);

    /**
     * A relative path. Both codes are strings, and a null pend_codig leaves the key out.
     */
    @FormUrlEncoded
    @POST("api/os/update-pendencia")
    Call<SigmaResponse> updatePendencia(@Field("os_codigo") String os_codigo, @Field("pend_codig") String pend_codig);

    /**
     * Uses the shared six-key lookup scheme described at getUsuarios.
     */
    @GET("/api/celulas")
    Call<SigmaResponse<List<Celula>>> getCelulas(@Query("fields") String fields, @Query("q") String query, @Query("w") String filter, @Query("orderBy") String orderBy, @Query("limit") int limit, @Query("page") int page);

    @GET("/api/setores")
    Call<SigmaResponse<List<Setor>>> getSetores(@Query("fields") String fields, @Query("q") String query, @Query("w") String filter, @Query("orderBy") String orderBy, @Query("limit") int limit, @Query("page") int page);

    @GET("/api/prioridades")
    Call<SigmaResponse<List<Prioridade>>> getPrioridades(@Query("fields") String fields, @Query("q") String query, @Query("w") String filter, @Query("orderBy") String orderBy, @Query("limit") int limit, @Query("page") int page);

    @GET("/api/cc")
    Call<SigmaResponse<List<CentroDeCusto>>> getCentrosDeCusto(@Query("fields") String fields, @Query("q") String query, @Query("w") String filter, @Query("orderBy") String orderBy, @Query("limit") int limit, @Query("page") int page);

    @GET("/api/processos")
    Call<SigmaResponse<List<Processo>>> getProcessos(@Query("fields") String fields, @Query("q") String query, @Query("w") String filter, @Query("orderBy") String orderBy, @Query("limit") int limit, @Query("page") int page);

    @GET("/api/equipamentos")
    Call<SigmaResponse<List<Equipamento>>> getEquipamentos(@Query("fields") String fields, @Query("q") String query, @Query("w") String filter, @Query("orderBy") String orderBy, @Query("limit") int limit, @Query("page") int page);

    @GET("/api/sintomas")
    Call<SigmaResponse<List<Sintoma>>> getSintomas(@Query("fields") String fields, @Query("q") String query, @Query("w") String filter, @Query("orderBy") String orderBy, @Query("limit") int limit, @Query("page") int page);

    @GET("/api/servico-padrao")
    Call<SigmaResponse<List<ServicoPadrao>>> getServicoPadrao(@Query("fields") String fields, @Query("q") String query, @Query("w") String filter, @Query("orderBy") String orderBy, @Query("limit") int limit, @Query("page") int page);

    @GET("/api/cad_paradafunc")
    Call<SigmaResponse<List<Cad_paradafunc>>> getCadParadaFunc(@Query("fields") String fields, @Query("q") String query, @Query("w") String filter, @Query("orderBy") String orderBy, @Query("limit") int limit, @Query("page") int page);

    @GET("/api/tipoos")
    Call<SigmaResponse<List<TipoOs>>> getTipoOs(@Query("fields") String fields, @Query("q") String query, @Query("w") String filter, @Query("orderBy") String orderBy, @Query("limit") int limit, @Query("page") int page);

    @GET("/api/defeitos")
    Call<SigmaResponse<List<Defeito>>> getDefeitos(@Query("fields") String fields, @Query("q") String query, @Query("w") String filter, @Query("orderBy") String orderBy, @Query("limit") int limit, @Query("page") int page);

    @GET("/api/solucoes")
    Call<SigmaResponse<List<Solucao>>> getSolucoes(@Query("fields") String fields, @Query("q") String query, @Query("w") String filter, @Query("orderBy") String orderBy, @Query("limit") int limit, @Query("page") int page);

    @GET("/api/causas")
    Call<SigmaResponse<List<Causa>>> getCausas(@Query("fields") String fields, @Query("q") String query, @Query("w") String filter, @Query("orderBy") String orderBy, @Query("limit") int limit, @Query("page") int page);

    @GET("/api/funcionarios")
    Call<SigmaResponse<List<Funcionario>>> getFuncionarios(@Query("fields") String fields, @Query("q") String query, @Query("w") String filter, @Query("orderBy") String orderBy, @Query("limit") int limit, @Query("page") int page);

    @GET("/api/departamentos")
    Call<SigmaResponse<List<Departamento>>> getDepartamentos(@Query("fields") String fields, @Query("q") String query, @Query("w") String filter, @Query("orderBy") String orderBy, @Query("limit") int limit, @Query("page") int page);

    @GET("/api/areaexec")
    Call<SigmaResponse<List<AreaExecucao>>> getAreasExecucao(@Query("fields") String fields, @Query("q") String query, @Query("w") String filter, @Query("orderBy") String orderBy, @Query("limit") int limit, @Query("page") int page);

    @GET("/api/pendencias")
    Call<SigmaResponse<List<Pendencia>>> getPendencias(@Query("fields") String fields, @Query("q") String query, @Query("w") String filter, @Query("orderBy") String orderBy, @Query("limit") int limit, @Query("page") int page);

    @GET("/api/tags")
    Call<SigmaResponse<List<Tag>>> getTags(@Query("fields") String fields, @Query("q") String query, @Query("w") String filter, @Query("orderBy") String orderBy, @Query("limit") int limit, @Query("page") int page);

    /**
     * Adds five filters, dep_codigo through maq_codigo, between w and orderBy. Each is dropped
     * when null, so any subset of them narrows the list.
     */
    @GET("/api/maquinas")
    Call<SigmaResponse<List<Maquina>>> getMaquinas(@Query("fields") String fields, @Query("q") String query, @Query("w") String filter, @Query("dep_codigo") String dep_codigo, @Query("set_codigo") String set_codigo, @Query("proc_codig") String proc_codig, @Query("cel_codigo") String cel_codigo, @Query("maq_codigo") String maq_codigo, @Query("orderBy") String orderBy, @Query("limit") int limit, @Query("page") int page);

    /**
     * Reads the general /api/pecas list with the shared lookup keys, while getOsPecas reads the
     * parts linked to one order under /api/os/pecas.
     */
    @GET("/api/pecas")
    Call<SigmaResponse<List<Peca>>> getPecaOS(@Query("fields") String fields, @Query("q") String query, @Query("w") String filter, @Query("orderBy") String orderBy, @Query("limit") int limit, @Query("page") int page);

    @GET("/api/dbs")
    Call<SigmaResponse<List<Database>>> listDatabases();

    /**
     * Create and update send the same four upper-case keys to different paths. The reply is
     * decoded as a list of Celula.
     */
    @POST("/api/celulas/create")
    @FormUrlEncoded
    Call<SigmaResponse<List<Celula>>> createCelula(@Field("CEL_CODIGO") String celCod, @Field("CEL_DESCRICAO") String celDesc, @Field("PROC_CODIG") String procCod, @Field("DEP_CODIGO") String depCod);

    @POST("/api/celulas/update")
    @FormUrlEncoded
    Call<SigmaResponse<List<Celula>>> updateCelula(@Field("CEL_CODIGO") String celCod, @Field("CEL_DESCRICAO") String celDesc, @Field("PROC_CODIG") String procCod, @Field("DEP_CODIGO") String depCod);

    /**
     * Deletes take only the code, under the lower-case key codigo, unlike the upper-case keys of
     * create and update. This holds for every delete method that follows.
     */
    @POST("/api/celulas/delete")
    @FormUrlEncoded
    Call<SigmaResponse> deleteCelula(@Field("codigo") String celCod);

    @POST("/api/setores/create")
    @FormUrlEncoded
    Call<SigmaResponse<List<Setor>>> createSetor(@Field("SET_CODIGO") String setCod, @Field("SET_DESCRI") String setDesc, @Field("DEP_CODIGO") String depCod);

    @POST("/api/setores/update")
    @FormUrlEncoded
    Call<SigmaResponse<List<Setor>>> updateSetor(@Field("SET_CODIGO") String setCod, @Field("SET_DESCRI") String setDesc, @Field("DEP_CODIGO") String depCod);

    @POST("/api/setores/delete")
    @FormUrlEncoded
    Call<SigmaResponse> deleteSetor(@Field("codigo") String setCod);

    @POST("/api/processos/create")
    @FormUrlEncoded
    Call<SigmaResponse<List<Processo>>> createProcesso(@Field("PROC_CODIG") String procCod, @Field("PROC_DESCR") String procDesc, @Field("SET_CODIGO") String setCod);

    @POST("/api/processos/update")
    @FormUrlEncoded
    Call<SigmaResponse<List<Processo>>> updateProcesso(@Field("PROC_CODIG") String procCod, @Field("PROC_DESCR") String procDesc, @Field("SET_CODIGO") String setCod);

    @POST("/api/processos/delete")
    @FormUrlEncoded
    Call<SigmaResponse> deleteProcesso(@Field("codigo") String procCod);

    @POST("/api/departamentos/create")
    @FormUrlEncoded
    Call<SigmaResponse<List<Departamento>>> createDepartamento(@Field("DEP_CODIGO") String depCod, @Field("DEP_DESCRI") String depDesc);

    @POST("/api/departamentos/update")
    @FormUrlEncoded
    Call<SigmaResponse<List<Departamento>>> updateDepartamento(@Field("DEP_CODIGO") String depCod, @Field("DEP_DESCRI") String depDesc);

    /**
     * Unlike the other deletes, the reply here is typed as a list of Departamento rather than a
     * raw SigmaResponse.
     */
    @POST("/api/departamentos/delete")
    @FormUrlEncoded
    Call<SigmaResponse<List<Departamento>>> deleteDepartamento(@Field("codigo") String depCod);

    /**
     * Sends the tag with its full chain of parent codes, from machine up to department. Null
     * parents are left out of the body.
     */
    @POST("/api/tags/create")
    @FormUrlEncoded
    Call<SigmaResponse<List<Tag>>> createTag(@Field("TAG_CODIGO") String tag, @Field("TAG_DESCRI") String tagDesc, @Field("MAQ_CODIGO") String maqCod, @Field("CEL_CODIGO") String celCod, @Field("PROC_CODIG") String procCod, @Field("SET_CODIGO") String setCod, @Field("DEP_CODIGO") String depCod);

    @POST("/api/tags/update")
    @FormUrlEncoded
    Call<SigmaResponse<List<Tag>>> updateTag(@Field("TAG_CODIGO") String tag, @Field("TAG_DESCRI") String tagDesc, @Field("MAQ_CODIGO") String maqCod, @Field("CEL_CODIGO") String celCod, @Field("PROC_CODIG") String procCod, @Field("SET_CODIGO") String setCod, @Field("DEP_CODIGO") String depCod);

    @POST("/api/tags/delete")
    @FormUrlEncoded
    Call<SigmaResponse> deleteTag(@Field("codigo") String tag);

    @POST("/api/maquinas/create")
    @FormUrlEncoded
    Call<SigmaResponse<List<Maquina>>> createMaquina(@Field("MAQ_CODIGO") String maqCod, @Field("MAQ_DESCRI") String maqDesc, @Field("CEL_CODIGO") String celCod, @Field("PROC_CODIG") String procCod, @Field("SET_CODIGO") String setCod, @Field("DEP_CODIGO") String depCod);

    @POST("/api/maquinas/update")
    @FormUrlEncoded
    Call<SigmaResponse<List<Maquina>>> updateMaquina(@Field("MAQ_CODIGO") String maqCod, @Field("MAQ_DESCRI") String maqDesc, @Field("CEL_CODIGO") String celCod, @Field("PROC_CODIG") String procCod, @Field("SET_CODIGO") String setCod, @Field("DEP_CODIGO") String depCod);

    @POST("/api/maquinas/delete")
    @FormUrlEncoded
    Call<SigmaResponse> deleteMaquina(@Field("codigo") String maqCod);

    /**
     * Carries the longest parent chain, from tag up to department. The update posts the identical
     * keys to its own path.
     */
    @POST("/api/equipamentos/create")
    @FormUrlEncoded
    Call<SigmaResponse<List<Equipamento>>> createEquipamento(@Field("EQUI_CODIG") String equiCod, @Field("EQUI_DESCR") String equiDesc, @Field("TAG_CODIGO") String tagCod, @Field("MAQ_CODIGO") String maqCod, @Field("CEL_CODIGO") String celCod, @Field("PROC_CODIG") String procCod, @Field("SET_CODIGO") String setCod, @Field("DEP_CODIGO") String depCod);

    @POST("/api/equipamentos/update")
    @FormUrlEncoded
    Call<SigmaResponse<List<Equipamento>>> updateEquipamento(@Field("EQUI_CODIG") String equiCod, @Field("EQUI_DESCR") String equiDesc, @Field("TAG_CODIGO") String tagCod, @Field("MAQ_CODIGO") String maqCod, @Field("CEL_CODIGO") String celCod, @Field("PROC_CODIG") String procCod, @Field("SET_CODIGO") String setCod, @Field("DEP_CODIGO") String depCod);

    @POST("/api/equipamentos/delete")
    @FormUrlEncoded
    Call<SigmaResponse> deleteEquipamento(@Field("codigo") String equiCod);

    /**
     * Sends the whole request record as form fields. Because Retrofit omits null fields, a caller
     * that passes null for a column leaves that key out entirely rather than sending an empty
     * value.
     */
    @POST("/api/ss/update")
    @FormUrlEncoded
    Call<SigmaResponse> updateSS(@Field("SS_CODIGO") String ssCod, @Field("TAG_CODIGO") String tagCod, @Field("EQUI_CODIG") String equiCod, @Field("MAQ_CODIGO") String maqCod, @Field("SINT_CODIG") String sintCod, @Field("OS_CODIGO") String osCod, @Field("OBSERVACAO") String obs, @Field("DATA") String date, @Field("SOLICITANT") String solicitante, @Field("APROVADO") String aprov, @Field("SS_HORAEMI") String ssEmi, @Field("SERV_CODIG") String servCod, @Field("AFETA_PROD") String afetaProd, @Field("TIP_OS_COD") String tipOsCod, @Field("NEGOCIO") String negocio, @Field("FILIAL_EXE") String filialExe, @Field("MOTIVO") String motivo, @Field("AREA_CODIG") String areaCod, @Field("FUNCIONARIO") String func, @Field("FUNCI_CODI") String funciCod, @Field("SET_CODIGO") String set, @Field("PEND_CODIG") String pendCod, @Field("ATUALIZADO") String atualizado, @Field("DATA_EQU_DISP") String equipDataDisp, @Field("DATATER") String datater, @Field("VISUALIZADO_ALERTA") String visAlerta, @Field("PRI_APROVACAO") String priAprov, @Field("PRIORIDADE") String prioridade, @Field("SS_DESCRIC") String ssDesc, @Field("RETRABALHO") String retrabalho, @Field("SER_P_CODI") String serPadrao, @Field("SUB_TAG") String subTag, @Field("DEP_CODIGO") String depCod, @Field("CC_CODIGO") String ccCod, @Field("PROC_CODIG") String procCod, @Field("CEL_CODIGO") String celCod, @Field("AVALIADORSS") String avaliadorSS, @Field("SERVICO_RISCO") String servRisco, @Field("PARADA_PARCIAL") String paradaParcial, @Field("DHATU") String dhAtual, @Field("OFERECERISCO") String oferecerisco, @Field("PRI_CODIGO") String priCodigo);
}
