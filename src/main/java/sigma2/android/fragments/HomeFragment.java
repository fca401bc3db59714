/*
 * Inflates the home menu and forwards each of its eight buttons to the matching callback of the
 * host. onAttach captures the host by casting the context, so the activity must implement
 * OnMainMenuInteractionListener or attaching throws ClassCastException. onDetach clears the
 * reference so the fragment no longer holds the activity.
 */
package sigma2.android.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import sigma2.android.R;

/**
 * Main menu of MainActivity: one button per module, each handed to the host activity through
 * OnMainMenuInteractionListener.
 */
public class HomeFragment extends Fragment {

    private OnMainMenuInteractionListener listener;

    public static HomeFragment newInstance() {
        return new HomeFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast fails at once for a host that does not implement the interface.
        listener = (OnMainMenuInteractionListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After this, listener is null until the next onAttach.
        listener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        // Each lambda reads listener when it is clicked, not when it is created, so it uses
        // whichever host is attached at that moment.
        view.findViewById(R.id.btnMenuSS).setOnClickListener(v -> listener.onClickOptionSS());
        view.findViewById(R.id.btnMenuOS).setOnClickListener(v -> listener.onClickOptionOS());
        view.findViewById(R.id.btnMenuQRCode).setOnClickListener(v -> listener.onClickOptionQRCode());
        view.findViewById(R.id.btnMenuCadastros).setOnClickListener(v -> listener.onClickOptionRegisters());
        view.findViewById(R.id.btnMenuCheckList).setOnClickListener(v -> listener.onClickOptionCheckList());
        view.findViewById(R.id.btnMenuNFC).setOnClickListener(v -> listener.onClickNFC());
        view.findViewById(R.id.btnMenuNotificacoes).setOnClickListener(v -> listener.onClickNotifications());
        // The offline-data button calls onClickSaveTiposOS; the host decides what that saves.
        view.findViewById(R.id.btnMenuDadosOffline).setOnClickListener(v -> listener.onClickSaveTiposOS());
        return view;
    }

    /**
     * Implemented by the host activity (MainActivity); each method opens one module.
     */
    public interface OnMainMenuInteractionListener {
        void onClickOptionSS();

        void onClickOptionOS();

        void onClickOptionQRCode();

        void onClickOptionRegisters();

        void onClickOptionCheckList();

        void onClickNFC();

        void onClickNotifications();

        void onClickSaveTiposOS();
    }
}
