package sigma2.android.utils;

import android.app.AlertDialog;
import android.content.Context;

import sigma2.android.R;
import sigma2.android.SigmaApplication;
import sigma2.android.database.objetos.permissao.PermissaoDAO;

/**
 * Consulta as permissões do usuário logado (tabela permissao, gravada no login).
 */
public class PermissoesChecker {

    /** True se o usuário corrente tem exatamente esta permissão; sem usuário logado, false. */
    public static boolean temPermissao(Context context, String permissao) {
        if (SigmaApplication.usuarioCorrente == null)
            return false;

        PermissaoDAO dao = new PermissaoDAO(context);
        boolean tem = dao.temPermissao(SigmaApplication.usuarioCorrente, permissao);
        dao.close();
        return tem;
    }

    public static void showDenyDialog(Context context) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.permissao_negada_titulo)
                .setMessage(R.string.permissao_negada_mensagem)
                .setPositiveButton(R.string.button_ok, null)
                .show();
    }
}
