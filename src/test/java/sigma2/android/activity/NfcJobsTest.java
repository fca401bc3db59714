package sigma2.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

import sigma2.android.R;
import sigma2.android.SigmaApplication;
import sigma2.android.database.objetos.usuario.Usuario;
import sigma2.android.database.objetos.usuario.UsuarioDAO;
import sigma2.android.model.OpenSSConfig;
import sigma2.android.utils.PreferencesManager;

/**
 * Jobs of the NFC area from the main menu: read a tag's text, write a tag. The radio is a device:
 * Robolectric's NfcAdapter shadow, intents carrying NDEF messages and a tag whose service keeps
 * what is written stand in.
 */
@RunWith(RobolectricTestRunner.class)
public class NfcJobsTest {

    /** A device with NFC hardware (the adapter starts off). */
    @Before
    public void aparelhoComNfc() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_NFC, true);
    }

    @Test
    public void lerEtiqueta() {
        MainActivity main = abreMain();
        ShadowNfcAdapter.setNfcHardwareExists(false);
        main.findViewById(R.id.btnMenuNFC).performClick();
        assertEquals(main.getString(R.string.msg_aviso_suporte_nfc),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowNfcAdapter.setNfcHardwareExists(true);
        main.findViewById(R.id.btnMenuNFC).performClick();
        assertEquals("NFC desativado", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertNull(shadowOf(main).getNextStartedActivity());

        NFCActivity nfc = abreNfc(main);
        nfc.findViewById(R.id.btn_read_nfc).performClick();
        ActivityController<DispatcherActivity> leitor =
                Robolectric.buildActivity(DispatcherActivity.class, shadowOf(nfc).getNextStartedActivity()).setup();

        // A tag found while the screen is in the foreground comes to the pending intent it registered.
        ShadowNfcAdapter adaptador = shadowOf(NfcAdapter.getDefaultAdapter(leitor.get()));
        assertTrue(adaptador.getFilters()[0].hasAction(NfcAdapter.ACTION_TAG_DISCOVERED));
        leitor.newIntent(etiquetaLida(adaptador.getIntent(), NfcAdapter.ACTION_TAG_DISCOVERED, texto("Bomba 12")));
        assertEquals("Bomba 12", ((TextView) leitor.get().findViewById(R.id.tv_nfc_message_info)).getText().toString());
        // A tag whose first record is not text, or is empty, is told apart; the screen stays.
        NdefMessage[] outras = {new NdefMessage(NdefRecord.createMime("application/json", "{}".getBytes())),
                new NdefMessage(new NdefRecord(NdefRecord.TNF_EMPTY, null, null, null))};
        for (NdefMessage outra : outras) {
            ShadowToast.reset();
            leitor.newIntent(etiquetaLida(adaptador.getIntent(), NfcAdapter.ACTION_TAG_DISCOVERED, outra));
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("IndexOutOfBoundsException"));
            assertEquals("Bomba 12", ((TextView) leitor.get().findViewById(R.id.tv_nfc_message_info)).getText().toString());
        }

        // A tag holding a text record opens the screen through the manifest's filters.
        assertEquals("Motor 7", textoAoAbrir(texto("Motor 7")));
    }

    @Test
    public void gravarEtiqueta() {
        NFCActivity nfc = abreNfc(abreMain());
        nfc.findViewById(R.id.btn_write_nfc).performClick();
        ActivityController<BeamDataActivity> gravador =
                Robolectric.buildActivity(BeamDataActivity.class, shadowOf(nfc).getNextStartedActivity()).setup();
        BeamDataActivity tela = gravador.get();
        ((EditText) tela.findViewById(R.id.txtConteudoNfc)).setText("Compressor 3");
        tela.findViewById(R.id.btnGravarNfc).performClick();

        NdefMessage[] gravada = new NdefMessage[1];
        PendingIntent pendente = shadowOf(NfcAdapter.getDefaultAdapter(tela)).getIntent();
        gravador.newIntent(etiquetaLida(pendente, NfcAdapter.ACTION_TAG_DISCOVERED, null)
                .putExtra(NfcAdapter.EXTRA_TAG, etiquetaGravavel(gravada)));

        assertEquals(tela.getString(R.string.nfc_gravada, "Compressor 3"),
                ((TextView) tela.findViewById(R.id.txtResultadoNfc)).getText().toString());
        assertEquals("Compressor 3", textoAoAbrir(gravada[0]));
    }

    @Test
    public void gravarPedeTextoEEtiquetaNdef() {
        ActivityController<BeamDataActivity> gravador = Robolectric.buildActivity(BeamDataActivity.class).setup();
        BeamDataActivity tela = gravador.get();
        EditText conteudo = tela.findViewById(R.id.txtConteudoNfc);
        TextView resultado = tela.findViewById(R.id.txtResultadoNfc);
        PendingIntent pendente = shadowOf(NfcAdapter.getDefaultAdapter(tela)).getIntent();
        Tag semNdef = ShadowNfcAdapter.createMockTag();

        // Without text the button asks for it and a tag that comes is left as it is.
        tela.findViewById(R.id.btnGravarNfc).performClick();
        assertEquals(tela.getString(R.string.nfc_informe_texto), conteudo.getError().toString());
        gravador.newIntent(etiquetaLida(pendente, NfcAdapter.ACTION_TAG_DISCOVERED, null).putExtra(NfcAdapter.EXTRA_TAG, semNdef));
        assertEquals("", resultado.getText().toString());

        // A tag that takes no NDEF message is told apart.
        conteudo.setText("Bomba 12");
        tela.findViewById(R.id.btnGravarNfc).performClick();
        gravador.newIntent(etiquetaLida(pendente, NfcAdapter.ACTION_TAG_DISCOVERED, null).putExtra(NfcAdapter.EXTRA_TAG, semNdef));
        assertEquals(tela.getString(R.string.nfc_tag_sem_ndef), resultado.getText().toString());
    }

    /**
     * MainActivity as after a login (its user row as LoginActivity writes it, the form settings
     * already loaded, so no request is made).
     */
    private static MainActivity abreMain() {
        SigmaApplication.setDomain("http://127.0.0.1:1/");
        SigmaApplication.prefs.save(PreferencesManager.LAST_DAY_LOGIN, "");
        SigmaApplication.usuarioCorrente = "ana";
        SigmaApplication.systemParams = List.of(new OpenSSConfig());
        UsuarioDAO dao = new UsuarioDAO(RuntimeEnvironment.getApplication());
        dao.insert(new Usuario("ana", "1", SigmaApplication.domain, "Ana", null, "0", "F1", "D1"));
        dao.close();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** The NFC menu entry with the adapter present and on opens NFCActivity. */
    private static NFCActivity abreNfc(MainActivity main) {
        shadowOf(NfcAdapter.getDefaultAdapter(main)).setEnabled(true);
        main.findViewById(R.id.btnMenuNFC).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(NFCActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(NFCActivity.class, intent).setup().get();
    }

    /** The intent the system makes of a discovered tag for an activity's pending intent. */
    private static Intent etiquetaLida(PendingIntent pendente, String acao, NdefMessage mensagem) {
        Intent intent = new Intent(shadowOf(pendente).getSavedIntent()).setAction(acao);
        if (mensagem != null) {
            intent.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[]{mensagem});
        }
        return intent;
    }

    private static NdefMessage texto(String texto) {
        return new NdefMessage(NdefRecord.createTextRecord("pt", texto));
    }

    /** A tag with this text record opens DispatcherActivity (NDEF_DISCOVERED, text/plain); the text it shows. */
    private static String textoAoAbrir(NdefMessage mensagem) {
        Intent intent = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).setType(mensagem.getRecords()[0].toMimeType())
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[]{mensagem});
        String alvo = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, 0).activityInfo.name;
        assertEquals(DispatcherActivity.class.getName(), alvo);
        Activity leitor = Robolectric.buildActivity(DispatcherActivity.class, intent).setup().get();
        return ((TextView) leitor.findViewById(R.id.tv_nfc_message_info)).getText().toString();
    }

    /** An NDEF tag whose service keeps the message written to it in gravada[0]. */
    private static Tag etiquetaGravavel(NdefMessage[] gravada) {
        Bundle ndef = new Bundle();
        ndef.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, 1024);
        ndef.putInt(Ndef.EXTRA_NDEF_CARDSTATE, Ndef.NDEF_MODE_READ_WRITE);
        ndef.putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2);
        INfcTag servico = new INfcTag.Default() {
            @Override public boolean isTagUpToDate(long cookie) { return true; }
            @Override public boolean isNdef(int handle) { return true; }
            @Override public int ndefWrite(int handle, NdefMessage msg) {
                gravada[0] = msg;
                return 0;
            }
        };
        Tag tag = new Tag(new byte[]{1, 2, 3, 4}, new int[]{TagTechnology.NDEF}, new Bundle[]{ndef}, 1, 0, servico);
        // Robolectric's connect() only flags the technology object; the tag records the connection
        // that Ndef.writeNdefMessage checks.
        tag.setConnectedTechnology(TagTechnology.NDEF);
        return tag;
    }
}
