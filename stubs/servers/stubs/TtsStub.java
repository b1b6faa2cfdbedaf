// A replacement for tests and the start command, NOT Google Cloud Text-to-Speech: v1/voices lists a
// few voices per language and v1/text:synthesize speaks the text for real with espeak-ng (Debian
// package espeak-ng), giving MP3 through lame (Debian package lame) or LINEAR16 as WAV.
package stubs;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import stubs.StubServers.Call;

/**
 * Routes each call by path and method, checks the key through Call.googleKey, and answers with
 * JSON built from the fixed LANGUAGES and VOICES tables or with audio made by external commands
 * writing to temporary files that are deleted afterwards.
 */
final class TtsStub {
    private TtsStub() {}

    private static final String[] LANGUAGES = {"en-GB", "en-US", "en-AU", "de-DE", "fr-FR", "es-ES", "it-IT", "nl-NL", "pt-BR", "pl-PL", "sv-SE"};
    /** Voice letter, gender and the espeak-ng variant that speaks it. */
    private static final String[][] VOICES = {{"A", "FEMALE", "f3"}, {"B", "MALE", "m3"}, {"C", "FEMALE", "f1"}, {"D", "MALE", "m1"}};

    static void handle(Call c) throws IOException , JSONException {
        if (c.path.equals("/v1/voices") && c.method.equals("GET")) {
            if (c.googleKey(StubServers.TTS_KEY)) voices(c);
        } else if (c.path.equals("/v1/text:synthesize") && c.method.equals("POST")) {
            if (c.googleKey(StubServers.TTS_KEY)) synthesize(c);
        } else c.notFound();
    }

    private static void voices(Call c) throws IOException , JSONException {
        String want = c.param("languageCode") == null ? "" : c.param("languageCode").toLowerCase(Locale.ROOT);
        JSONArray out = new JSONArray();
        for (String lang : LANGUAGES) {
            String l = lang.toLowerCase(Locale.ROOT);
            if (!want.isEmpty() && !l.equals(want) && !l.startsWith(want + "-")) continue;
            // Every language gets the same four Standard voices at 22050 Hz, unlike the real
            // service, whose voice list differs by language and includes other voice types.
            for (String[] v : VOICES)
                out.put(new JSONObject().put("languageCodes", new JSONArray().put(lang)).put("name", lang + "-Standard-" + v[0])
                    .put("ssmlGender", v[1]).put("naturalSampleRateHertz", 22050));
        }
        c.json(200, out.length() == 0 ? new JSONObject() : new JSONObject().put("voices", out));
    }

    private static void synthesize(Call c) throws IOException , JSONException {
        JSONObject body, input, voice, config;
        try {
            body = new JSONObject(c.text());
        } catch (JSONException e) {
            c.googleError(400, "INVALID_ARGUMENT", "badRequest", "Invalid JSON payload received. " + e.getMessage());
            return;
        }
        input = body.optJSONObject("input") == null ? new JSONObject() : body.optJSONObject("input");
        voice = body.optJSONObject("voice") == null ? new JSONObject() : body.optJSONObject("voice");
        config = body.optJSONObject("audioConfig") == null ? new JSONObject() : body.optJSONObject("audioConfig");
        boolean ssml = input.has("ssml");
        String text = ssml ? input.optString("ssml") : input.optString("text");
        if (text.isBlank()) {
            bad(c, "Either `input.text` or `input.ssml` is required.");
            return;
        }
        if (text.getBytes(StandardCharsets.UTF_8).length > 5000) {
            bad(c, "Either `input.text` or `input.ssml` is longer than the limit of 5000 bytes.");
            return;
        }
        String lang = voice.optString("languageCode"), name = voice.optString("name");
        String[] found = pick(lang, name, voice.optString("ssmlGender"));
        if (found == null) {
            bad(c, name.isEmpty() ? "Voice with languageCode '" + lang + "' does not exist." : "Voice '" + name + "' does not exist. Is it misspelled?");
            return;
        }
        String encoding = config.optString("audioEncoding");
        if (!encoding.equals("MP3") && !encoding.equals("LINEAR16")) {
            bad(c, encoding.isEmpty() ? "AudioConfig.audio_encoding is required." : "Audio encoding " + encoding + " is not served by this replacement (MP3 and LINEAR16 are).");
            return;
        }
        // Only speakingRate and pitch are read from audioConfig; sampleRateHertz, volumeGainDb and
        // effectsProfileId are ignored here, whereas the real service applies them.
        double rate = config.optDouble("speakingRate", 1.0), pitch = config.optDouble("pitch", 0.0);
        if (rate == 0) rate = 1.0;
        if (rate < 0.25 || rate > 4.0 || pitch < -20 || pitch > 20) {
            bad(c, "speakingRate must be in [0.25, 4.0] and pitch in [-20.0, 20.0].");
            return;
        }
        byte[] audio;
        try {
            audio = speak(text, ssml, found[0], found[1], rate, pitch, encoding.equals("MP3"));
        } catch (IOException e) {
            c.googleError(500, "INTERNAL", "internalError", "Speech synthesis failed: " + e.getMessage());
            return;
        }
        c.json(200, new JSONObject().put("audioContent", Base64.getEncoder().encodeToString(audio)));
    }

    private static void bad(Call c, String message) throws IOException , JSONException {
        c.googleError(400, "INVALID_ARGUMENT", "badRequest", message);
    }

    /** {espeak-ng language, variant} for the named voice, or the first of the language (and gender). */
    private static String[] pick(String lang, String name, String gender) {
        for (String l : LANGUAGES)
            for (String[] v : VOICES) {
                boolean hit = name.isEmpty()
                    ? l.equalsIgnoreCase(lang) && (gender.isEmpty() || gender.equals("SSML_VOICE_GENDER_UNSPECIFIED") || gender.equals(v[1]))
                    : name.equals(l + "-Standard-" + v[0]) && (lang.isEmpty() || l.equalsIgnoreCase(lang));
                if (hit) return new String[] {espeakLanguage(l), v[2]};
            }
        return null;
    }

    private static String espeakLanguage(String lang) {
        switch (lang) {
            case "en-GB": return "en-gb";
            case "en-US": return "en-us";
            case "en-AU": return "en-gb";
            case "pt-BR": return "pt-br";
            default: return lang.substring(0, 2);
        }
    }

    private static byte[] speak(String text, boolean ssml, String lang, String variant, double rate, double pitch, boolean mp3) throws IOException {
        File wav = File.createTempFile("stub-tts", ".wav"), out = new File(wav.getPath() + ".mp3");
        try {
            List<String> cmd = new ArrayList<>(List.of("espeak-ng", "-v", lang + "+" + variant,
                "-s", String.valueOf(Math.round(Math.max(80, Math.min(450, 175 * rate)))),
                "-p", String.valueOf(Math.round(Math.max(0, Math.min(99, 50 + pitch * 2.5)))), "-w", wav.getPath(), "--stdin"));
            // espeak-ng's -m mode reads only part of SSML, so markup the real service honours may
            // be dropped or spoken differently here.
            if (ssml) cmd.add(1, "-m");
            run(cmd, text);
            if (!mp3) return Files.readAllBytes(wav.toPath());
            run(List.of("lame", "--quiet", "-b", "64", wav.getPath(), out.getPath()), null);
            return Files.readAllBytes(out.toPath());
        } finally {
            wav.delete();
            out.delete();
        }
    }

    private static void run(List<String> cmd, String stdin) throws IOException {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        try (OutputStream in = p.getOutputStream()) {
            if (stdin != null) in.write(stdin.getBytes(StandardCharsets.UTF_8));
        }
        try {
            if (!p.waitFor(60, TimeUnit.SECONDS)) {
                p.destroyForcibly();
                throw new IOException(cmd.get(0) + " timed out");
            }
        } catch (InterruptedException e) {
            p.destroyForcibly();
            throw new IOException(e);
        }
        if (p.exitValue() != 0) throw new IOException(cmd.get(0) + " exited with " + p.exitValue());
    }
}
