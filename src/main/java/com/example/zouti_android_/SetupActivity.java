/*
 * Asks for the base URL, refuses it when it is blank after trimming, and stores it in the
 * configuration file in internal storage. It then starts MainActivity and closes itself.
 */
package com.example.zouti_android_;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

public class SetupActivity extends Activity {

    private static final String TAG = "SetupActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setup_activity);

        EditText editText = findViewById(R.id.setup_edit_text);
        findViewById(R.id.save_url_button).setOnClickListener(v -> {
            String url = editText.getText().toString().trim();
            if (url.isEmpty()) {
                // The error is shown on the field and nothing is written, so any previous
                // configuration is kept.
                editText.setError(getString(R.string.veuillez_entrer_l_url_compl_te_charger_au_d_marrage_de_l_application));
                return;
            }

            // =========================================================================
            // Enregistrement de l'URL de base (première ligne de config.txt)
            // =========================================================================
            try (FileOutputStream fos = new FileOutputStream(new File(getFilesDir(), ZoutiApplication.CONFIG_FILE))) {
                fos.write((url + "\n").getBytes(StandardCharsets.UTF_8));
            } catch (Exception e) {
                Log.e(TAG, "Erreur d'enregistrement de l'URL de base !", e);
                // If the write fails, the screen stays open with no message, and MainActivity is
                // not started.
                return;
            }
            startActivity(new Intent(this, MainActivity.class));
            // Finishing removes this screen from the back stack, so Back from MainActivity does
            // not return to setup.
            finish();
        });
    }
}
