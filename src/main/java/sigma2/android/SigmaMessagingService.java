package sigma2.android;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import sigma2.android.activity.MainActivity;
import sigma2.android.model.SigmaNotification;

/**
 * Recebe as mensagens push (tópico do usuário): guarda cada uma na lista de notificações e a
 * mostra no canal do app; o toque abre a lista na tela principal ("open_notifications").
 */
public class SigmaMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {
        RemoteMessage.Notification recebida = message.getNotification();
        if (recebida == null)
            return;

        SigmaNotification notificacao = new SigmaNotification();
        notificacao.title = recebida.getTitle();
        notificacao.body = recebida.getBody();
        notificacao.date = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(new Date());

        // getNotifications devolve a ordem guardada invertida (mais nova primeiro): a nova vai
        // ao fim da ordem guardada.
        List<SigmaNotification> lista = SigmaApplication.prefs.getNotifications();
        Collections.reverse(lista);
        lista.add(notificacao);
        SigmaApplication.prefs.saveNotifications(lista);

        Intent abrir = new Intent(this, MainActivity.class)
                .putExtra("open_notifications", true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent toque = PendingIntent.getActivity(this, lista.size(), abrir,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationManager gerenciador = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        gerenciador.notify(lista.size(), new NotificationCompat.Builder(this, SigmaApplication.CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(notificacao.title)
                .setContentText(notificacao.body)
                .setContentIntent(toque)
                .setAutoCancel(true)
                .build());
    }
}
