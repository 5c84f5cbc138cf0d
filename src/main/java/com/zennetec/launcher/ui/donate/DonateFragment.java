/*
 * Builds the donation form. A background thread fetches a JSON object from Launcher.configUrl and
 * turns each key into a spinner entry backed by a DonateConfig, then the UI thread attaches the
 * list and enables the payment button. The click handler checks the nickname, the amount and the
 * chosen server in that order, shows a toast for the first check that fails, and otherwise opens
 * DonateConfirmDialog. The view setup runs only if both the context and the activity are
 * available.
 */
package com.zennetec.launcher.ui.donate;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.launcher.core.FragmentResultsKt;
import app.launcher.core.Launcher;
import app.launcher.core.Result;
import app.dialogs.DonateConfirmDialog;
import app.launcher.core.tabs.donate.DonateConfig;

import com.zennetec.launcher.R;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.concurrent.ThreadsKt;
import kotlin.io.TextStreamsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;

import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Donation screen: loads the server list and opens the payment dialog for the entered nickname and amount.
 */
public final class DonateFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkParameterIsNotNull(inflater, "inflater");
        return inflater.inflate(R.layout.fragment_donate, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        clearViewState();
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        Intrinsics.checkParameterIsNotNull(view, "view");
        super.onViewCreated(view, savedInstanceState);
        // If either the context or the activity result is not a Success, the method returns before
        // any view is looked up, leaving the form with no listeners.
        Result<Context> contextResult = FragmentResultsKt.requireContextResult(this);
        if (contextResult instanceof Result.Success) {
            final Context validContext = ((Result.Success<Context>) contextResult).getValue();
            FragmentResultsKt.exhaustive(validContext);
            Result<FragmentActivity> activityResult = FragmentResultsKt.requireActivityResult(this);
            if (activityResult instanceof Result.Success) {
                final FragmentActivity validActivity = ((Result.Success<FragmentActivity>) activityResult).getValue();
                FragmentResultsKt.exhaustive(validActivity);
                final AppCompatEditText nicknameInput = view.findViewById(R.id.donate_nickname_input);
                final AppCompatEditText amountInput = view.findViewById(R.id.donate_amount_input);
                final AppCompatSpinner serversSpinner = view.findViewById(R.id.donate_servers);
                final AppCompatButton forPaymentButton = view.findViewById(R.id.donate_for_payment_button);
                // Prefills the nickname from the client name in settings.ini on external storage,
                // but only when that value is not blank.
                Launcher.IniFile config = new Launcher.IniFile(Environment.getExternalStorageDirectory().toString() + "/SUPREME/SAMP/settings.ini");
                if (!Launcher.StringUtils.isBlank(config.getString("client", "name"))) {
                    nicknameInput.setText(config.getString("client", "name"));
                }
                // configArray and the adapter are filled in step, but the adapter starts with a
                // placeholder, so adapter position n matches configArray index n - 1.
                final ArrayList<DonateConfig> configArray = new ArrayList<DonateConfig>();
                final ArrayAdapter<String> adapter = new ArrayAdapter<String>(validContext,
                        R.layout.item_spinner,
                        CollectionsKt.mutableListOf("Выберите сервер"));
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                // Arguments mean: start immediately, not a daemon, default class loader and name,
                // default priority. The network work has to stay off the main thread.
                ThreadsKt.thread(true, false, null, null, -1, new Function0<Unit>() {
                    public Unit invoke() {
                        loadServerList();
                        return Unit.INSTANCE;
                    }

                    public final void loadServerList() {
                        // Without a network nothing is loaded, and this code never enables the
                        // payment button.
                        if (Launcher.isNetworkAvailable(validContext)) {
                            try {
                                // loadServerUrls is called only when Launcher.configUrl is still
                                // null, before the URL is built from it.
                                if (Launcher.configUrl == null) {
                                    FragmentResultsKt.loadServerUrls(validContext);
                                }
                                URL url = new URL(Launcher.configUrl);
                                // Reads the whole response into memory and decodes it as UTF-8.
                                // The body must be a JSON object whose keys become the spinner
                                // labels and whose values can be read by getString.
                                String serverJSONData = new String(TextStreamsKt.readBytes(url), Charsets.UTF_8);
                                final JSONObject jsonData = new JSONObject(serverJSONData);
                                Iterator<String> keys = jsonData.keys();
                                Intrinsics.checkExpressionValueIsNotNull(keys, "jsonData.keys()");
                                while (keys.hasNext()) {
                                    String key = keys.next();
                                    Intrinsics.checkExpressionValueIsNotNull(key, "it");
                                    String value = jsonData.getString(key);
                                    Intrinsics.checkExpressionValueIsNotNull(value, "jsonData.getString(it)");
                                    configArray.add(new DonateConfig(key, value));
                                    adapter.add(key);
                                }
                                // Views may only be changed on the UI thread, so attaching the
                                // adapter and enabling the button are posted there.
                                validActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public final void run() {
                                        forPaymentButton.setEnabled(true);
                                        serversSpinner.setAdapter(adapter);
                                    }
                                });
                            } catch (Exception ignored) {
                            }
                        }
                    }
                });
                forPaymentButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View it) {
                        // A nickname passes when it is letters and digits with one underscore
                        // after at least one of them, such as Name_Surname, or only letters and
                        // digits, such as Player1. The length check rules out the empty string,
                        // which the second pattern would accept.
                        Pattern patternOne = Pattern.compile("^[A-Za-z0-9]+_[A-Za-z0-9]*$");
                        Matcher matcherOne = patternOne.matcher(String.valueOf(nicknameInput.getText()));
                        Pattern patternTwo = Pattern.compile("^[A-Za-z0-9]*$");
                        Matcher matcherTwo = patternTwo.matcher(String.valueOf(nicknameInput.getText()));
                        if (nicknameInput.length() != 0 && (matcherOne.find() || matcherTwo.find())) {
                            if (amountInput.length() != 0) {
                                // An amount of 0 skips to the amount error toast below, as does an
                                // empty field.
                                if (Integer.parseInt(String.valueOf(amountInput.getText())) != 0) {
                                    // Position 0 is the placeholder entry, so it counts as no
                                    // server chosen.
                                    if (serversSpinner.getSelectedItemPosition() == 0) {
                                        Toast.makeText(validContext, "Выберите сервер", Toast.LENGTH_LONG).show();
                                        return;
                                    }
                                    DonateConfirmDialog dialog = new DonateConfirmDialog();
                                    // The offset skips the placeholder: spinner position 3 selects
                                    // configArray index 2.
                                    DonateConfig donateConfig = configArray.get(serversSpinner.getSelectedItemPosition() - 1);
                                    String nickname = String.valueOf(nicknameInput.getText());
                                    dialog.show(validActivity, donateConfig, nickname, Integer.parseInt(String.valueOf(amountInput.getText())));
                                    return;
                                }
                            }
                            Toast.makeText(validContext, "Введите корректную сумму", Toast.LENGTH_LONG).show();
                            return;
                        }
                        Toast.makeText(validContext, "Введите корректный ник-нейм", Toast.LENGTH_LONG).show();
                    }
                });
                return;
            }
            return;
        }
    }

    public void clearViewState() {
    }

}
