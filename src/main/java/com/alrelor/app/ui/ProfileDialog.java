/*
 * Shows an admin's profile in a bottom sheet and lets the user edit its fields, change the
 * password and replace the avatar, all through the admin_profile.php endpoint of Api.INSTANCE.
 * onViewCreated binds the views and wires the listeners, then fetches the profile. Each request
 * passes a small static callback that forwards to a matching handle method, and the save, photo
 * and password handlers re-enable their control and check the response's success flag. Avatar
 * downloads and photo encoding run one at a time on a single worker thread and report back through
 * a shared main-thread Handler. When there is no photo URL or a download fails, a generated
 * initial-letter bitmap is shown instead.
 */
package com.alrelor.app.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.TextInputEditText;
import com.alrelor.app.Api;
import com.alrelor.app.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Admin Profile (admin_profile.php).
 * Photo upload:
 * gallery → bitmap → downscale → JPEG → base64 → API → avatar update.
 */
public class ProfileDialog extends BottomSheetDialogFragment {

    /**
     * Request code that onActivityResult matches to tell the gallery pick apart from other results
     * delivered to this fragment.
     */
    private static final int REQ_PICK = 4242;

    private ImageView imgAvatar;
    private MaterialCardView cardCam;
    private ProgressBar pbPhoto;
    private TextView txtRole;
    private TextInputEditText etName, etEmail, etMobile, etAddress;
    private TextInputEditText etPwCur, etPwNew, etPwConf;
    private MaterialButton btnSave, btnPwToggle, btnPwSave;
    private LinearLayout boxPw;

    /**
     * Main-thread handler that worker results are posted through; onDetach clears its queue so
     * late results are dropped.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single worker thread, so avatar downloads and photo encodes run one at a time in the order
     * queued; it is shut down in onDetach.
     */
    private final ExecutorService exec = Executors.newSingleThreadExecutor();
    /**
     * Name from the last successful load; setPlaceholder takes its first letter, so before any
     * load it falls back to the default initial.
     */
    private String loadedName = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle b) {
        // attachToRoot is false because the fragment attaches the returned view itself.
        return inflater.inflate(R.layout.dialog_profile, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle b) {
        super.onViewCreated(v, b);

        // All lookups must finish before the listeners and loadProfile below, since every handler
        // reads these fields.
        imgAvatar = v.findViewById(R.id.imgAvatar);
        cardCam = v.findViewById(R.id.cardCam);
        pbPhoto = v.findViewById(R.id.pbPhoto);
        txtRole = v.findViewById(R.id.txtRole);
        etName = v.findViewById(R.id.etName);
        etEmail = v.findViewById(R.id.etEmail);
        etMobile = v.findViewById(R.id.etMobile);
        etAddress = v.findViewById(R.id.etAddress);
        etPwCur = v.findViewById(R.id.etPwCur);
        etPwNew = v.findViewById(R.id.etPwNew);
        etPwConf = v.findViewById(R.id.etPwConf);
        btnSave = v.findViewById(R.id.btnSave);
        btnPwToggle = v.findViewById(R.id.btnPwToggle);
        btnPwSave = v.findViewById(R.id.btnPwSave);
        boxPw = v.findViewById(R.id.boxPw);

        // Both the camera card and the avatar itself open the picker.
        cardCam.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View x) { pickImage(); }
        });
        imgAvatar.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View x) { pickImage(); }
        });

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View x) { saveProfile(); }
        });

        btnPwToggle.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View x) {
                // Toggles the password section between shown and GONE; handlePwOk also hides it
                // after a successful change.
                boxPw.setVisibility(boxPw.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        });
        btnPwSave.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View x) { changePassword(); }
        });

        // The fetch runs last so the fields it fills are already bound.
        loadProfile();
    }

    // ── Photo pick ──
    private void pickImage() {
        try {
            // ACTION_GET_CONTENT with an image MIME type and the OPENABLE category asks for a
            // content Uri that can be opened as a stream, which PhotoEncode relies on.
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.setType("image/*");
            i.addCategory(Intent.CATEGORY_OPENABLE);
            // The result comes back through onActivityResult with REQ_PICK; the catch shows a
            // toast if starting the chooser fails.
            startActivityForResult(Intent.createChooser(i, "Select Photo"), REQ_PICK);
        } catch (Throwable t) {
            toast("Gallery open kora gelo na");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful pick with a non-null Uri starts an upload; a cancelled picker leaves
        // the avatar unchanged.
        if (requestCode == REQ_PICK && resultCode == android.app.Activity.RESULT_OK && data != null && data.getData() != null) {
            uploadPhoto(data.getData());
        }
    }

    // ── Load ──
    private void loadProfile() {
        Api.INSTANCE.mobApiGet("admin_profile.php", new LoadCb(this));
    }

    private void handleLoad(JSONObject j) {
        JSONObject p = j.optJSONObject("profile");
        // Without a profile object nothing is filled and the avatar keeps whatever it already
        // showed.
        if (p == null) return;
        etName.setText(p.optString("name"));
        etEmail.setText(p.optString("email"));
        etMobile.setText(p.optString("mobile"));
        etAddress.setText(p.optString("address"));
        // Kept apart from the field so setPlaceholder uses the loaded name even if the user edits
        // the field later.
        loadedName = p.optString("name", "");

        // The role is upper-cased, then mapped: any value containing SUPER, e.g. super_admin,
        // becomes SUPER ADMIN; empty or admin becomes ADMIN; anything else, e.g. manager, is shown
        // as MANAGER.
        String role = p.optString("role", "").toUpperCase();
        if (role.contains("SUPER")) role = "SUPER ADMIN";
        else if (role.isEmpty() || role.equals("ADMIN")) role = "ADMIN";
        txtRole.setText(role);

        // With a URL the avatar is downloaded in the background; otherwise the letter placeholder
        // is drawn at once.
        String url = p.optString("photo_url", "");
        if (!url.isEmpty()) loadBitmap(url);
        else setPlaceholder();
    }

    private void handleLoadErr(String msg) {
        toast("Profile load failed: " + msg);
        // The placeholder still appears on error, using whatever loadedName held before, which is
        // empty on a first failed load and so gives the default initial.
        setPlaceholder();
    }

    private void setPlaceholder() {
        try {
            String nm = loadedName == null ? "" : loadedName.trim();
            // Trimmed first letter, upper-cased: a name of "  mina" gives M, and a blank name
            // gives T.
            String initial = nm.isEmpty() ? "T" : nm.substring(0, 1).toUpperCase();
            Bitmap bm = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bm);
            c.drawColor(Color.parseColor("#2E86C1"));
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setColor(Color.WHITE);
            p.setTextSize(110f);
            p.setTextAlign(Paint.Align.CENTER);
            // The baseline is shifted so the glyph is centred vertically; ascent is negative, so
            // with ascent -100 and descent 25 the baseline is 128 + 37.5, cast to 165.
            int y = (int) (c.getHeight() / 2 - (p.descent() + p.ascent()) / 2f);
            c.drawText(initial, c.getWidth() / 2f, y, p);
            // Any drawing failure is swallowed, leaving the previous image in place.
            imgAvatar.setImageBitmap(bm);
        } catch (Throwable ignored) {}
    }

    private void loadBitmap(String url) {
        exec.execute(new Runnable() {
            @Override public void run() {
                Bitmap bm = null;
                // Downloads and decodes on the worker thread; any network or decode error leaves
                // bm null.
                try (InputStream in = new URL(url).openStream()) {
                    bm = BitmapFactory.decodeStream(in);
                } catch (Throwable ignored) {}
                final Bitmap fb = bm;
                // The result goes back to the main thread because views are only touched there; a
                // null bitmap falls back to the placeholder.
                main.post(new Runnable() {
                    @Override public void run() {
                        if (fb != null) {
                            // the view may already be destroyed when the download finishes
                            if (imgAvatar != null) imgAvatar.setImageBitmap(fb);
                        }
                        else setPlaceholder();
                    }
                });
            }
        });
    }

    // ── Save profile ──
    private void saveProfile() {
        String name = text(etName), email = text(etEmail), mobile = text(etMobile), addr = text(etAddress);
        // Checks stop at the first failure with a toast: a name of at least 2 characters after
        // trimming, an email matching the platform pattern, and a mobile that is empty or 10
        // characters starting with 6 to 9, so 9876543210 passes and 5876543210 fails.
        if (name.length() < 2)  { toast("Name kampojo 2 character hote hobe"); return; }
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) { toast("Valid email din"); return; }
        if (!mobile.isEmpty() && !(mobile.length() == 10 && mobile.charAt(0) >= '6' && mobile.charAt(0) <= '9')) {
            toast("Valid 10-digit mobile din (6-9 diye shuru)"); return;
        }
        // Disabled until SaveCb answers, to block repeated submissions; both save handlers
        // re-enable it.
        btnSave.setEnabled(false);
        JSONObject d = new JSONObject();
        // The action value tells the shared endpoint which operation this is; photo uploads and
        // password changes post to the same URL with other action values.
        try { d.put("action", "save"); d.put("name", name); d.put("email", email); d.put("mobile", mobile); d.put("address", addr); } catch (Throwable ignored) {}
        Api.INSTANCE.mobApi("admin_profile.php", d, new SaveCb(this));
    }

    private void handleSaveOk(JSONObject j) {
        btnSave.setEnabled(true);
        if (!j.optBoolean("success", false)) { toast(j.optString("message", "Save failed")); return; }
        toast("Profile saved");
        JSONObject p = j.optJSONObject("profile");
        // A returned photo URL refreshes the avatar, while the text fields keep what the user
        // typed.
        if (p != null && !p.optString("photo_url", "").isEmpty()) loadBitmap(p.optString("photo_url"));
    }

    private void handleSaveErr(String msg) { btnSave.setEnabled(true); toast("Save failed: " + msg); }

    // ── Photo upload ──
    private void uploadPhoto(Uri uri) {
        // Progress stays shown and the camera card disabled until the upload ends; handleEncoded's
        // error path, handlePhotoOk and handlePhotoErr each undo both.
        pbPhoto.setVisibility(View.VISIBLE);
        cardCam.setEnabled(false);
        // Decoding and encoding go to the worker so large images do not block the main thread.
        exec.execute(new PhotoEncode(this, uri));
    }

    // background-এ bitmap decode + JPEG + base64, তারপর main thread-এ POST
    private void handleEncoded(String b64, String err) {
        // An encode error ends the upload here, before any request is sent.
        if (err != null) {
            pbPhoto.setVisibility(View.GONE);
            cardCam.setEnabled(true);
            toast(err);
            return;
        }
        JSONObject d = new JSONObject();
        // The extension is always jpg because PhotoEncode always compresses to JPEG.
        try { d.put("action", "photo"); d.put("image_base64", b64); d.put("image_ext", "jpg"); } catch (Throwable ignored) {}
        Api.INSTANCE.mobApi("admin_profile.php", d, new PhotoCb(this));
    }

    private void handlePhotoOk(JSONObject j) {
        pbPhoto.setVisibility(View.GONE);
        cardCam.setEnabled(true);
        if (!j.optBoolean("success", false)) { toast(j.optString("message", "Photo upload failed")); return; }
        toast("Profile photo updated");
        String url = j.optString("photo_url", "");
        // The avatar is reloaded from the server's URL rather than shown from the local bitmap.
        if (!url.isEmpty()) loadBitmap(url);
    }

    private void handlePhotoErr(String msg) { pbPhoto.setVisibility(View.GONE); cardCam.setEnabled(true); toast("Photo upload failed: " + msg); }

    // ── Change password ──
    private void changePassword() {
        String cur = text(etPwCur), nw = text(etPwNew), conf = text(etPwConf);
        // All three fields must be filled, the new password must be at least 8 characters, and the
        // confirmation must equal it, checked in that order.
        if (cur.isEmpty() || nw.isEmpty() || conf.isEmpty()) { toast("Sob password field din"); return; }
        if (nw.length() < 8) { toast("Notun password kampojo 8 character"); return; }
        if (!nw.equals(conf)) { toast("Confirm password mile na"); return; }
        btnPwSave.setEnabled(false);
        JSONObject d = new JSONObject();
        try { d.put("action", "password"); d.put("current_password", cur); d.put("new_password", nw); d.put("confirm_password", conf); } catch (Throwable ignored) {}
        Api.INSTANCE.mobApi("admin_profile.php", d, new PwCb(this));
    }

    private void handlePwOk(JSONObject j) {
        btnPwSave.setEnabled(true);
        if (!j.optBoolean("success", false)) { toast(j.optString("message", "Password change failed")); return; }
        toast("Password changed");
        // Fields are cleared and the section hidden only on success; on failure the typed values
        // stay for a retry.
        etPwCur.setText(""); etPwNew.setText(""); etPwConf.setText("");
        boxPw.setVisibility(View.GONE);
    }

    private void handlePwErr(String msg) { btnPwSave.setEnabled(true); toast("Password change failed: " + msg); }

    // ── helpers ──
    private String text(TextInputEditText e) { return e == null || e.getText() == null ? "" : e.getText().toString().trim(); }
    /**
     * Toasts appear only while the fragment is attached, so callbacks arriving after dismissal
     * show nothing.
     */
    private void toast(String s) { if (isAdded() && getContext() != null) Toast.makeText(getContext(), s, Toast.LENGTH_SHORT).show(); }

    @Override public void onDestroyView() {
        super.onDestroyView();
        // Views are released here; loadBitmap's null check on imgAvatar relies on this to skip a
        // download that finishes afterwards.
        imgAvatar = null; cardCam = null; pbPhoto = null; txtRole = null;
        etName = etEmail = etMobile = etAddress = etPwCur = etPwNew = etPwConf = null;
        btnSave = btnPwToggle = btnPwSave = null; boxPw = null;
    }
    /**
     * This drops any pending main-thread posts, so no download or encode result is delivered after
     * detach, and ends the worker thread once its queued work is done.
     */
    @Override public void onDetach() { super.onDetach(); main.removeCallbacksAndMessages(null); exec.shutdown(); }

    // ── callbacks ──
    private static final class LoadCb implements Api.Cb {
        /**
         * Each callback holds the dialog and forwards to it, casting the success result to
         * JSONObject.
         */
        private final ProfileDialog dlg;
        LoadCb(ProfileDialog d) { dlg = d; }
        @Override public void onOk(Object o) { dlg.handleLoad((JSONObject) o); }
        @Override public void onErr(String e) { dlg.handleLoadErr(e); }
    }
    private static final class SaveCb implements Api.Cb {
        private final ProfileDialog dlg;
        SaveCb(ProfileDialog d) { dlg = d; }
        @Override public void onOk(Object o) { dlg.handleSaveOk((JSONObject) o); }
        @Override public void onErr(String e) { dlg.handleSaveErr(e); }
    }
    private static final class PhotoCb implements Api.Cb {
        private final ProfileDialog dlg;
        PhotoCb(ProfileDialog d) { dlg = d; }
        @Override public void onOk(Object o) { dlg.handlePhotoOk((JSONObject) o); }
        @Override public void onErr(String e) { dlg.handlePhotoErr(e); }
    }
    private static final class PwCb implements Api.Cb {
        private final ProfileDialog dlg;
        PwCb(ProfileDialog d) { dlg = d; }
        @Override public void onOk(Object o) { dlg.handlePwOk((JSONObject) o); }
        @Override public void onErr(String e) { dlg.handlePwErr(e); }
    }
    private static final class PhotoEncode implements Runnable {
        private final ProfileDialog dlg; private final Uri uri;
        PhotoEncode(ProfileDialog d, Uri u) { dlg = d; uri = u; }
        @Override public void run() {
            String b64 = null, err = null;
            try {
                Bitmap bm;
                // requireContext throws if the fragment has detached; the outer catch turns that,
                // like any read failure, into an error message.
                try (InputStream in = dlg.requireContext().getContentResolver().openInputStream(uri)) {
                    bm = BitmapFactory.decodeStream(in);
                }
                // decodeStream returns null for data it cannot decode as an image.
                if (bm == null) { err = "Photo read kora gelo na"; }
                else {
                    int max = 512, w = bm.getWidth(), h = bm.getHeight();
                    // The scale fits the longer side to 512: a 2000x1500 photo gives 0.256 and
                    // becomes 512x384, while a 400x300 photo gives 1.28 and is kept as is; the
                    // inner max with 1 avoids dividing by zero.
                    float sc = (float) max / Math.max(Math.max(w, h), 1);
                    // Math.max(1, ...) keeps each side at least one pixel, so a 3000x2 strip
                    // scales to 512x1 instead of a zero height.
                    Bitmap out = sc < 1f
                            ? Bitmap.createScaledBitmap(bm, Math.max(1, (int) (w * sc)), Math.max(1, (int) (h * sc)), true)
                            : bm;
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    // JPEG at quality 85; NO_WRAP keeps the base64 text on one line without
                    // newlines.
                    out.compress(Bitmap.CompressFormat.JPEG, 85, bos);
                    b64 = Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);
                }
            } catch (Throwable t) { err = "Photo error: " + t.getMessage(); }
            final String fb64 = b64, ferr = err;
            // Exactly one of fb64 and ferr is non-null here, since b64 is assigned last and every
            // failure sets err; handleEncoded runs on the main thread.
            dlg.main.post(new Runnable() {
                @Override public void run() { dlg.handleEncoded(fb64, ferr); }
            });
        }
    }
}
