/*
 * Static helpers for an Android client: a network check, timestamped picture and video file
 * locations under the public Pictures folder, alert dialogs, conversion of content URIs to bitmaps
 * or file paths, storing and applying a locale, and asynchronous lookup of a record description by
 * its code. The locale pair is kept in the private SharedPreferences file "Idioma" under the keys
 * "idioma" and "nacionalidade". In this file, idiomaSelecionado is the only code that reads or
 * writes those keys, and configuraIdioma calls it. loadDsc sends one Retrofit request through
 * RetrofitClient for each known field name and writes "code - description" into an EditText when
 * the response arrives. No instance state exists; every member is static.
 */
package sigma2.android.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.EditText;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import sigma2.android.R;
import sigma2.android.activity.AreaExecucao;
import sigma2.android.model.Celula;
import sigma2.android.model.CentroDeCusto;
import sigma2.android.model.Departamento;
import sigma2.android.model.Equipamento;
import sigma2.android.model.Funcionario;
import sigma2.android.model.Maquina;
import sigma2.android.model.Prioridade;
import sigma2.android.model.Processo;
import sigma2.android.model.Setor;
import sigma2.android.model.Sintoma;
import sigma2.android.model.Tag;
import sigma2.android.model.TipoOs;
import sigma2.android.service.CustomCallbackHandler;
import sigma2.android.service.RetrofitClient;
import sigma2.android.service.SigmaResponse;

public class SigmaUtils {
    /**
     * Type codes compared by value in salvarArquivo: 1 gives a .jpg name and 2 an .mp4 name. Any
     * other value, including CARREGA_FOTO's 3, makes salvarArquivo return null. These fields are
     * public and not final, so an assignment elsewhere would change which values salvarArquivo
     * accepts.
     */
    public static int ARQUIVO_TIPO_IMAGEM = 1;
    public static int ARQUIVO_TIPO_VIDEO = 2;
    public static int CARREGA_FOTO = 3;

    /**
     * Reports true only for an active network that is connected or connecting and whose type is
     * Wi-Fi or mobile. Any other network type, no active network, or an exception during the
     * lookup gives false.
     */
    public static boolean verificaConexao(Context context) {
        boolean conectado = false;
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            // getActiveNetworkInfo returns null when no network is active, and the null check then
            // leaves conectado false.
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null
                    && networkInfo.isConnectedOrConnecting()) {
                // Wi-Fi returns at once, while mobile only sets the flag and falls through to the
                // shared return below; both paths give true.
                if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    return true;
                } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                    conectado = true;
                }
            }
        } catch (Exception erro) {
        }

        // Any exception thrown above, such as a failed service lookup or cast, is swallowed by the
        // empty catch, so the method yields false instead of propagating it.
        return conectado;
    }

    public static Uri gerarURI(int tipoArquivo, String diretorio) {
        return Uri.fromFile(salvarArquivo(tipoArquivo, diretorio));
    }

    /**
     * Same as the two-argument overload, but uses the fixed "Sigma Fotos" folder under Pictures.
     */
    public static Uri gerarURI(int tipoArquivo) {
        return Uri.fromFile(salvarArquivo(tipoArquivo));
    }

    /**
     * Only computes a path; the image or video file itself is not created here, though the folder
     * is. Returns null when the folder can't be made or when tipoArquivo is neither
     * ARQUIVO_TIPO_IMAGEM nor ARQUIVO_TIPO_VIDEO.
     */
    private static File salvarArquivo(int tipoArquivo, String diretorio) {
        File file = new File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                diretorio
        );
        // mkdirs also creates any missing parent folders. Its false result is taken as failure
        // only when the folder didn't already exist, so an existing folder is reused.
        if (!file.exists()) {
            if (!file.mkdirs()) {
                Log.e("sigma2.android", "N\u00c3\u00a3o foi possivel criar o diret\u00c3\u00b3rio");
                return null;
            }
        }
        // The name has a resolution of one second, in the form Sigma_<yyyyMMdd_HHmmss>.jpg or
        // .mp4. Two calls in the same second with the same type and folder return the same path.
        // The format uses the device's default locale.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File archiveFile;
        String nomeArquivo = file.getPath() + File.separator + "Sigma_" + timeStamp;
        if (tipoArquivo == ARQUIVO_TIPO_IMAGEM) {
            archiveFile = new File(nomeArquivo + ".jpg");
        } else if (tipoArquivo == ARQUIVO_TIPO_VIDEO) {
            archiveFile = new File(nomeArquivo + ".mp4");
        } else {
            return null;
        }
        return archiveFile;
    }

    /**
     * Same as the overload above, with the subfolder fixed to "Sigma Fotos". Both methods share
     * the same null returns and naming scheme.
     */
    private static File salvarArquivo(int tipoArquivo) {
        File file = new File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "Sigma Fotos");
        if (!file.exists()) {
            if (!file.mkdirs()) {
                Log.e("sigma2.android", "N\u00c3\u00a3o foi possivel criar o diret\u00c3\u00b3rio");
                return null;
            }
        }
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File archiveFile;
        String nomeArquivo = file.getPath() + File.separator + "Sigma_" + timeStamp;
        if (tipoArquivo == ARQUIVO_TIPO_IMAGEM) {
            archiveFile = new File(nomeArquivo + ".jpg");
        } else if (tipoArquivo == ARQUIVO_TIPO_VIDEO) {
            archiveFile = new File(nomeArquivo + ".mp4");
        } else {
            return null;
        }
        return archiveFile;
    }

    /**
     * Shows a simple dialog with a title, a message and one neutral "Ok" button. The null listener
     * means the button only dismisses the dialog. This must run on the UI thread;
     * MensagemAlertaUIThread wraps the same steps for callers on other threads.
     */
    public static void MensagemAlerta(Context context, String titulo, String mensagemAlerta) {
        AlertDialog.Builder alerta = new AlertDialog.Builder(context);
        alerta.setTitle(titulo);
        alerta.setMessage(mensagemAlerta);
        alerta.setNeutralButton("Ok", null);
        alerta.show();
    }

    //--------Para executar dentro da Thread da Interface-----------
    public static void MensagemAlertaUIThread(final Activity activity, final String titulo, final String mensagemAlerta) {
        // Posts the dialog build to the activity's UI thread. If the caller is already on that
        // thread, the Runnable runs at once; otherwise it is queued. The final parameters let the
        // anonymous Runnable capture them.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder alerta = new AlertDialog.Builder(activity);
                alerta.setTitle(titulo);
                alerta.setMessage(mensagemAlerta);
                alerta.setNeutralButton("Ok", null);
                alerta.show();
            }
        });
    }

    /**
     * Like MensagemAlerta but with the erro_dialog icon. It still uses a null listener, so
     * dismissal is the only effect of the button.
     */
    public static void MensagemAlertaErro(Context context, String titulo, String mensagemErro) {
        AlertDialog.Builder alerta = new AlertDialog.Builder(context);
        alerta.setTitle(titulo);
        alerta.setIcon(R.drawable.erro_dialog);
        alerta.setMessage(mensagemErro);
        alerta.setNeutralButton("Ok", null);
        alerta.show();
    }

    /**
     * Opens the content URI through the ContentResolver and decodes the whole stream into a Bitmap
     * at full size. decodeStream gives null when the data is not a decodable image, and the caller
     * receives that null. IOException from opening the stream propagates.
     */
    public static Bitmap imagemDeUri(Context context, Uri uri) throws IOException {
        InputStream input = context.getContentResolver().openInputStream(uri);
        Bitmap bitmap = BitmapFactory.decodeStream(input);
        // Closes the stream after decoding, because the Bitmap no longer needs it.
        input.close();
        return bitmap;
    }

    /**
     * Resolves the URI to a file-system path through caminhoRealURI and builds a File from that
     * path.
     */
    public static File ArquivoDeUri(Context context, Uri uri) throws IOException {
        return new File(caminhoRealURI(context, uri));
    }

    /**
     * Reads the MediaStore DATA column of the first row matching the URI. It returns null when the
     * query yields no rows.
     */
    public static String caminhoRealURI(Context context, Uri contentUri) {
        String[] proj = {MediaStore.Images.Media.DATA};
        // The projection asks only for the DATA column, so the cursor holds one column per row.
        Cursor cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
        String caminhoRealImagem = null;
        try {
            // Only the first row is read; any other rows are ignored.
            if (cursor.moveToFirst()) {
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                caminhoRealImagem = cursor.getString(column_index);
            }
        } finally {
            // The finally block closes the cursor even if getColumnIndexOrThrow throws because the
            // provider lacks the DATA column.
            cursor.close();
        }
        return caminhoRealImagem;
    }

    /**
     * Applies the stored locale, if one exists, to the context's resources. It then reads
     * idioma_selecionado from those resources, and if the value is "default" it stores and applies
     * en_US instead. Order matters: the lookup of idioma_selecionado happens after the stored
     * locale is applied, so it reads that locale's resources.
     */
    public static void configuraIdioma(Context context) {
        String idiomaNacionalidadeSha = idiomaSelecionado(context, "", 1);
        // With nothing stored, idiomaSelecionado returns "false" + "," + "" which is "false,", so
        // this branch is skipped. Example: stored "pt" and "BR" come back as "pt,BR", split into
        // ["pt","BR"], and give Locale("pt","BR").
        if (!idiomaNacionalidadeSha.equals("false,")) {
            String[] idiomaNacionalidade = idiomaNacionalidadeSha.split(",");
            Configuration config = new Configuration();
            config.locale = new Locale(idiomaNacionalidade[0], idiomaNacionalidade[1]);
            context.getResources().updateConfiguration(config, null);
        }

        //Idioma utilizado ao instalar o app
        String idiomaSelecionado = context.getResources().getString(R.string.idioma_selecionado);
        // When the resources for the current locale define idioma_selecionado as "default", en_US
        // is written to preferences with status 0 and applied. The next call to configuraIdioma
        // then takes the stored-locale branch with "en,US".
        if (idiomaSelecionado.equals("default")) {
            idiomaSelecionado(context, "en,US", 0);
            Configuration config = new Configuration();
            config.locale = new Locale("en", "US");
            context.getResources().updateConfiguration(config, null);
        }
    }

    /**
     * Uses status as a mode switch: 0 writes a "language,country" pair, 1 reads it back in the
     * same comma-joined form, and any other value does nothing and returns "true". The editor is
     * created on every call, even for reads, but only case 0 commits it.
     */
    public static String idiomaSelecionado(Context context, String idiomaNacionalidadeNew, int status) {
        //0 - Set novo valor de preferencias
        //1 - Retorna preferencia atual
        SharedPreferences sharedPreferencesIdiomaAtual = context.getSharedPreferences("Idioma", Context.MODE_PRIVATE);
        SharedPreferences.Editor sharedPreferencesIdiomaAtualEdit = sharedPreferencesIdiomaAtual.edit();
        switch (status) {
            case 0:
                // Case 0 needs at least one comma in idiomaNacionalidadeNew. For "en,US" the split
                // gives "en" for idioma and "US" for nacionalidade.
                String[] idiomaNacionalidade = idiomaNacionalidadeNew.split(",");
                sharedPreferencesIdiomaAtualEdit.putString("idioma", idiomaNacionalidade[0]);
                sharedPreferencesIdiomaAtualEdit.putString("nacionalidade", idiomaNacionalidade[1]);
                // commit writes synchronously before "true" is returned, so a read with status 1
                // right after this sees the new pair.
                sharedPreferencesIdiomaAtualEdit.commit();
                return "true";
            // Missing keys default to "false" and "", which produce the "false," sentinel that
            // configuraIdioma checks for.
            case 1:
                return sharedPreferencesIdiomaAtual.getString("idioma", "false") + "," +
                        sharedPreferencesIdiomaAtual.getString("nacionalidade", "");
        }
        // Reached only for a status other than 0 or 1.
        return "true";
    }

    /**
     * Error dialog with the erro_dialog icon whose "Ok" button runs the caller's listener, so the
     * caller can act after the user acknowledges the error.
     */
    public static void showAlertError(Context context, String title, String msg, DialogInterface.OnClickListener onClickListener) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle(title);
        alert.setIcon(R.drawable.erro_dialog);
        alert.setMessage(msg);
        alert.setNeutralButton("Ok", onClickListener);
        alert.show();
    }

    /**
     * Fills editText with a code and, for a known field name, starts an asynchronous lookup that
     * later replaces the text with "code - description". tipo must not be null, because a switch
     * on a null String throws NullPointerException. Unknown field names send no request and leave
     * only the raw code. Each case follows the same pattern: ask the matching endpoint for the
     * code and description columns filtered by cod_value, then take the first result.
     */
    public static void loadDsc(String tipo, final EditText editText, final String cod_value, final Context context) {
        Call<SigmaResponse<List<Maquina>>> maquinaCall;
        Call<SigmaResponse<List<Celula>>> celulaCall;
        Call<SigmaResponse<List<Equipamento>>> equipamentoCall;
        Call<SigmaResponse<List<CentroDeCusto>>> centroDeCustoCall;
        Call<SigmaResponse<List<Tag>>> tagCall;
        Call<SigmaResponse<List<Processo>>> processoCall;
        Call<SigmaResponse<List<Departamento>>> departamentoCall;
        Call<SigmaResponse<List<Setor>>> setorCall;
        Call<SigmaResponse<List<Sintoma>>> sintomaCall;
        Call<SigmaResponse<List<TipoOs>>> tipoOsCall;
        Call<SigmaResponse<List<Prioridade>>> prioridadeCall;
        Call<SigmaResponse<List<Funcionario>>> funcionarioCall;
        Call<SigmaResponse<List<AreaExecucao>>> areaExecucaoCall;

        // Each case names its own Call variable of the right generic type, because the model class
        // and its description field differ for each endpoint.
        switch (tipo) {
            case "MAQ_CODIGO":
                // The machine endpoint takes more arguments than the others; cod_value is passed
                // in two positions and the extra positions get empty strings.
                maquinaCall = RetrofitClient.connect().getMaquinas("MAQ_CODIGO,MAQ_DESCRI", cod_value, "", "", "", "", "", cod_value, "ASC", 1, 1);

                // enqueue returns at once, so this method reaches the final setText before any
                // response. The callback later overwrites the raw code with the description text.
                maquinaCall.enqueue(new CustomCallbackHandler<SigmaResponse<List<Maquina>>>(context) {
                    @Override
                    protected String onSuccess(SigmaResponse<List<Maquina>> resposta) {
                        // A null response changes nothing, so the field keeps the raw code written
                        // at the end of loadDsc.
                        if (resposta != null) {
                            // Only the first record is used. An empty list still adds a suffix,
                            // giving for example "123 - Sem descrição" for code 123.
                            if (resposta.data.size() > 0) {
                                editText.setText(cod_value + " - " + resposta.data.get(0).MAQ_DESCRI);
                            } else {
                                editText.setText(cod_value + " - Sem descrição");
                            }
                        }
                        return null;
                    }

                    // This empty override means nothing extra runs when the request finishes,
                    // whether it succeeds or not.
                    @Override
                    protected void onRequestDone() {
                    }
                });
                break;
            case "EQUI_CODIG":
                // From here on, each case follows the machine case with a different endpoint,
                // column pair and description field.
                equipamentoCall = RetrofitClient.connect().getEquipamentos("EQUI_CODIG,EQUI_DESCR", cod_value, "", "ASC", 1, 1);

                equipamentoCall.enqueue(new CustomCallbackHandler<SigmaResponse<List<Equipamento>>>(context) {
                    @Override
                    protected String onSuccess(SigmaResponse<List<Equipamento>> resposta) {
                        if (resposta != null) {
                            if (resposta.data.size() > 0) {
                                editText.setText(cod_value + " - " + resposta.data.get(0).EQUI_DESCR);
                            } else {
                                editText.setText(cod_value + " - Sem descrição");
                            }
                        }
                        return null;
                    }

                    @Override
                    protected void onRequestDone() {
                    }

                });
                break;
            case "CEL_CODIGO":
                celulaCall = RetrofitClient.connect().getCelulas("CEL_CODIGO,CEL_DESCRICAO", cod_value, "", "ASC", 1, 1);

                celulaCall.enqueue(new CustomCallbackHandler<SigmaResponse<List<Celula>>>(context) {
                    @Override
                    protected String onSuccess(SigmaResponse<List<Celula>> resposta) {
                        if (resposta != null) {
                            if (resposta.data.size() > 0) {
                                editText.setText(cod_value + " - " + resposta.data.get(0).CEL_DESCRICAO);

                            } else {
                                editText.setText(cod_value + " - Sem descrição");
                            }
                        }
                        return null;
                    }

                    @Override
                    protected void onRequestDone() {
                    }

                });
                break;
            case "CC_CODIGO":
                centroDeCustoCall = RetrofitClient.connect().getCentrosDeCusto("CC_CODIGO,CC_DESCRIC", cod_value, "", "ASC", 1, 1);

                centroDeCustoCall.enqueue(new CustomCallbackHandler<SigmaResponse<List<CentroDeCusto>>>(context) {
                    @Override
                    protected String onSuccess(SigmaResponse<List<CentroDeCusto>> resposta) {
                        if (resposta != null) {
                            if (resposta.data.size() > 0) {
                                editText.setText(cod_value + " - " + resposta.data.get(0).CC_DESCRIC);

                            } else {
                                editText.setText(cod_value + " - Sem descrição");
                            }
                        }
                        return null;
                    }

                    @Override
                    protected void onRequestDone() {
                    }

                });
                break;
            case "TAG_CODIGO":
                tagCall = RetrofitClient.connect().getTags("TAG_CODIGO,TAG_DESCRI", cod_value, "", "ASC", 1, 1);

                tagCall.enqueue(new CustomCallbackHandler<SigmaResponse<List<Tag>>>(context) {
                    @Override
                    protected String onSuccess(SigmaResponse<List<Tag>> resposta) {
                        if (resposta != null) {
                            if (resposta.data.size() > 0) {
                                editText.setText(cod_value + " - " + resposta.data.get(0).TAG_DESCRI);

                            } else {
                                editText.setText(cod_value + " - Sem descrição");
                            }
                        }
                        return null;
                    }

                    @Override
                    protected void onRequestDone() {
                    }

                });
                break;
            case "PROC_CODIG":
                processoCall = RetrofitClient.connect().getProcessos("PROC_CODIG,PROC_DESCR", cod_value, "", "ASC", 1, 1);

                processoCall.enqueue(new CustomCallbackHandler<SigmaResponse<List<Processo>>>(context) {
                    @Override
                    protected String onSuccess(SigmaResponse<List<Processo>> resposta) {
                        if (resposta != null) {
                            if (resposta.data.size() > 0) {
                                editText.setText(cod_value + " - " + resposta.data.get(0).PROC_DESCR);

                            } else {
                                editText.setText(cod_value + " - Sem descrição");
                            }
                        }
                        return null;
                    }

                    @Override
                    protected void onRequestDone() {
                    }

                });
                break;
            case "DEP_CODIGO":
                departamentoCall = RetrofitClient.connect().getDepartamentos("DEP_CODIGO,DEP_DESCRI", cod_value, "", "ASC", 1, 1);

                departamentoCall.enqueue(new CustomCallbackHandler<SigmaResponse<List<Departamento>>>(context) {
                    @Override
                    protected String onSuccess(SigmaResponse<List<Departamento>> resposta) {
                        if (resposta != null) {
                            if (resposta.data.size() > 0) {
                                editText.setText(cod_value + " - " + resposta.data.get(0).DEP_DESCRI);

                            } else {
                                editText.setText(cod_value + " - Sem descrição");
                            }
                        }
                        return null;
                    }

                    @Override
                    protected void onRequestDone() {
                    }

                });
                break;
            case "SET_CODIGO":
                setorCall = RetrofitClient.connect().getSetores("SET_CODIGO,SET_DESCRI", cod_value, "", "ASC", 1, 1);

                setorCall.enqueue(new CustomCallbackHandler<SigmaResponse<List<Setor>>>(context) {
                    @Override
                    protected String onSuccess(SigmaResponse<List<Setor>> resposta) {
                        if (resposta != null) {
                            if (resposta.data.size() > 0) {
                                editText.setText(cod_value + " - " + resposta.data.get(0).SET_DESCRI);

                            } else {
                                editText.setText(cod_value + " - Sem descrição");
                            }
                        }
                        return null;
                    }

                    @Override
                    protected void onRequestDone() {
                    }

                });
                break;
            case "SINT_CODIG":
                sintomaCall = RetrofitClient.connect().getSintomas("SINT_CODIG,SINT_DESCR", cod_value, "", "ASC", 1, 1);

                sintomaCall.enqueue(new CustomCallbackHandler<SigmaResponse<List<Sintoma>>>(context) {
                    @Override
                    protected String onSuccess(SigmaResponse<List<Sintoma>> resposta) {
                        if (resposta != null) {
                            if (resposta.data.size() > 0) {
                                editText.setText(cod_value + " - " + resposta.data.get(0).SINT_DESCR);

                            } else {
                                editText.setText(cod_value + " - Sem descrição");
                            }
                        }
                        return null;
                    }

                    @Override
                    protected void onRequestDone() {
                    }

                });
                break;
            case "TIP_OS_COD":
                tipoOsCall = RetrofitClient.connect().getTipoOs("TIP_OS_COD,TIP_OS_DES", cod_value, "", "ASC", 1, 1);

                tipoOsCall.enqueue(new CustomCallbackHandler<SigmaResponse<List<TipoOs>>>(context) {
                    @Override
                    protected String onSuccess(SigmaResponse<List<TipoOs>> resposta) {
                        if (resposta != null) {
                            if (resposta.data.size() > 0) {
                                editText.setText(cod_value + " - " + resposta.data.get(0).TIP_OS_DES);

                            } else {
                                editText.setText(cod_value + " - Sem descrição");

                            }
                        }
                        return null;
                    }

                    @Override
                    protected void onRequestDone() {
                    }

                });
                break;
            case "PRIORIDADE":
                prioridadeCall = RetrofitClient.connect().getPrioridades("PRI_CODIGO,PRI_DESCRI", cod_value, "", "ASC", 1, 1);

                prioridadeCall.enqueue(new CustomCallbackHandler<SigmaResponse<List<Prioridade>>>(context) {
                    @Override
                    protected String onSuccess(SigmaResponse<List<Prioridade>> resposta) {
                        if (resposta != null) {
                            if (resposta.data.size() > 0) {
                                editText.setText(cod_value + " - " + resposta.data.get(0).PRI_DESCRI);

                            } else {
                                editText.setText(cod_value + " - Sem descrição");

                            }
                        }
                        return null;
                    }

                    @Override
                    protected void onRequestDone() {
                    }

                });
                break;
            case "FUNCI_CODI":
                // The employee lookup is the only one that passes a non-empty third argument,
                // "INATIVO:N", where the other cases pass an empty string.
                funcionarioCall = RetrofitClient.connect().getFuncionarios("FUNCI_CODI,FUNCI_NOME", cod_value, "INATIVO:N", "ASC", 1, 1);

                funcionarioCall.enqueue(new CustomCallbackHandler<SigmaResponse<List<Funcionario>>>(context) {
                    @Override
                    protected String onSuccess(SigmaResponse<List<Funcionario>> resposta) {
                        if (resposta != null) {
                            if (resposta.data.size() > 0) {
                                editText.setText(cod_value + " - " + resposta.data.get(0).FUNCI_NOME);

                            } else {
                                editText.setText(cod_value + " - Sem descrição");

                            }
                        }
                        return null;
                    }

                    @Override
                    protected void onRequestDone() {
                    }

                });
                break;
            case "AREA_CODIG":
                areaExecucaoCall = RetrofitClient.connect().getAreasExecucao("AREA_CODIG,AREA_DESCR", cod_value, "", "ASC", 1, 1);

                areaExecucaoCall.enqueue(new CustomCallbackHandler<SigmaResponse<List<AreaExecucao>>>(context) {
                    @Override
                    protected String onSuccess(SigmaResponse<List<AreaExecucao>> resposta) {
                        if (resposta != null) {
                            if (resposta.data.size() > 0) {
                                editText.setText(cod_value + " - " + resposta.data.get(0).AREA_DESCR);

                            } else {
                                editText.setText(cod_value + " - Sem descrição");

                            }
                        }
                        return null;
                    }

                    @Override
                    protected void onRequestDone() {
                    }

                });
                break;
            // SOLICITANT triggers no request, so its field only ever shows the raw code.
            case "SOLICITANT":
                editText.setText(cod_value);
                break;
        }
        // Runs for every tipo right after any request is enqueued, so the raw code appears first.
        // It is replaced by "code - description" only when a callback's onSuccess runs afterwards.
        editText.setText(cod_value);
    }

    /**
     * Returns true for eight field names: equipment, machine, cell, cost center, tag, process,
     * department and sector codes. Every other name gives false, including the other fields
     * loadDsc handles such as FUNCI_CODI or PRIORIDADE. A null nomeCampo throws
     * NullPointerException in the String switch.
     */
    public static boolean isHierarquia(String nomeCampo) {
        switch (nomeCampo) {
            case "EQUI_CODIG":
            case "MAQ_CODIGO":
            case "CEL_CODIGO":
            case "CC_CODIGO":
            case "TAG_CODIGO":
            case "PROC_CODIG":
            case "DEP_CODIGO":
            case "SET_CODIGO":
                return true;
        }
        return false;
    }

}
