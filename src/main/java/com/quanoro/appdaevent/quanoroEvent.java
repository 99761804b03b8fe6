package com.quanoro.appdaevent;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.ImageView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class quanoroEvent {

    public static String app_url = "https://siteone.example/3723-rovercraft-race-your-space-car-vzlom.html";
    public static String app_url_en = "en_url";
    public static String name = "siteone.example";
    public static String name_en = "sitetwo.example";

    private static final String TAG = "EventQuanoro";

    private static final String[] RUSSIAN_LANGUAGES = {
            "ru", "uk", "be", "kk", "ky", "tg", "uz", "az", "hy", "ka", "mo"
    };

    public enum LanguageType {
        RU,
        EN
    }

    public static void Started(final Activity activity) {
        Log.d(TAG, "Started method invoked");
        pc();

        final LanguageType typeLang = getLanguageType(activity);

        if (app_url_en == "en_url")
        {
            app_url_en = app_url;
            name_en = name;
        }

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final String responseVersion = getResponse();
                    final String currentVersion = getAppVersion(activity);

                    if ("NotFound".equals(responseVersion) || "".equals(responseVersion) || currentVersion.equals(responseVersion)) {
                        ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);
                        executor.schedule(new Runnable() {
                            @Override
                            public void run() {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        if (typeLang == LanguageType.RU) {
                                            Random rand = new Random();
                                            int randomNumber = rand.nextInt(3) + 1;
                                            switch (randomNumber) {
                                                case 1:
                                                    showQuanoro(activity, "Скачано с SITEONE.EXAMPLE", "Рады, что Вы скачали мод у нас. Приятного времяпровождения :). Если игра обновилась, посетите сайт для скачивания обновленной версии.", "https://" + name.toUpperCase(), "Сайт", "Играть");
                                                    break;
                                                case 2:
                                                    showMedia(activity, "quanoro1x.bin", "Скачивайте официальное приложение 1xBet | SITEONE.EXAMPLE ", "По промокоду \"SITEONE\" Вы получите бонус для первого депозита 150 $! Лучшие коэффициенты ставок на спорт и киберспорт!", "https://siteone.example/15420-1xbet-android-mobile.html");
                                                    break;
                                                case 3:
                                                    showMedia(activity, "quanoro1w.bin", "Скачивайте официальное приложение 1WIN | SITEONE.EXAMPLE", "Индивидуально для Вас доступен промокод \"SITEONEWIN\", который дает + 500% к первым 4 пополнениям баланса, вплоть до 75 000 рублей!", "https://siteone.example/18601-1win-for-android-original.html");
                                                    break;
                                                default:
                                                    break;
                                            }
                                        } else {
                                            showQuanoro(activity, "Downloaded from " + name_en.toUpperCase(), "We’re glad you downloaded the mod from us. Enjoy your time playing! :) If the game gets updated, please visit the website to download the latest version.", "https://" + name_en.toUpperCase(), "Website", "Play");
                                        }

                                    }
                                });
                            }
                        }, 10, TimeUnit.SECONDS);
                    } else {
                        ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);
                        executor.schedule(new Runnable() {
                            @Override
                            public void run() {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        if (typeLang == LanguageType.RU) {
                                            showQuanoro(activity, "ОБНОВЛЕНИЕ!", "Вышло новое обновление мода (v" + responseVersion + "), рекомендуем скачать, чтобы получить новые возможности приложения. Ваш текущий прогресс сохранится!", app_url, "СКАЧАТЬ", "Позже");
                                        } else {
                                            showQuanoro(activity, "NEW UPDATE!", "A new mod update (v" + responseVersion + ") is available. Download it to enjoy new features. Your progress will be saved.", app_url_en, "DOWNLOAD", "Later");
                                        }

                                    }
                                });
                            }
                        }, 10, TimeUnit.SECONDS);
                    }
                } catch (IOException e) {

                    ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);
                    executor.schedule(new Runnable() {
                        @Override
                        public void run() {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    if (typeLang == LanguageType.RU) {
                                        showQuanoro(activity, "Скачано с " + name.toUpperCase(), "Рады, что Вы скачали мод у нас. Приятного времяпровождения :). Если игра обновилась, посетите сайт для скачивания обновленной версии.", "https://" + name, "Сайт", "Играть");
                                    } else {
                                        showQuanoro(activity, "Downloaded from " + name_en.toUpperCase(), "We’re glad you downloaded the mod from us. Enjoy your time playing! :) If the game gets updated, please visit the website to download the latest version.", "https://" + name_en, "Website", "Play");
                                    }

                                }
                            });
                        }
                    }, 10, TimeUnit.SECONDS);
                }
            }
        });
        thread.start();
    }

    public static String getResponse() throws IOException
    {
        if (app_url == "ru_url")
        {
            return "NotFound";
        }

        URL url = new URL(System.getProperty("quanoro.panel", "https://panel.siteone.example/build/"));
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        con.setConnectTimeout(20000);
        con.setReadTimeout(20000);
        con.setRequestMethod("POST");
        con.setRequestProperty("Content-Type", "application/json");
        con.setRequestProperty("Accept", "application/json");
        con.setDoOutput(true);

        String jsonInputString = String.format("{\"app_url\": \"%s\"}", app_url);

        try (OutputStream os = con.getOutputStream()) {
            byte[] input = jsonInputString.getBytes("utf-8");
            os.write(input, 0, input.length);
        }

        InputStream inputStream = con.getInputStream();
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        String jsonResponse;
        try {
            StringBuilder response = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                response.append(line);
            }
            jsonResponse = response.toString();
        } finally {
            reader.close(); // Закрываем BufferedReader вручную
        }

        con.disconnect();
        return jsonResponse;
    }

    private static void showQuanoro(final Activity activity, String title, String message, final String url, String positive, String negative) {
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url)));
                    }
                })
                .setNegativeButton(negative, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setCancelable(true);

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    public static String getAppVersion(Context context) {
        String versionName = "";
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Обработка ошибки
            Log.e(TAG, "PackageManager.NameNotFoundException occurred", e);
        }
        Log.d(TAG, "getAppVersion completed with version: " + versionName);
        return versionName;
    }

    public static String getCurrentLanguage(Context context) {
        Locale locale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = context.getResources().getConfiguration().getLocales().get(0);
        } else {
            locale = context.getResources().getConfiguration().locale;
        }
        return locale.getLanguage();
    }

    public static LanguageType getLanguageType(Context context) {
        String language = getCurrentLanguage(context);
        for (String rusLang : RUSSIAN_LANGUAGES) {
            if (rusLang.equals(language)) {
                return LanguageType.RU;
            }
        }
        return LanguageType.EN;
    }

    public static void showMedia(final Activity activity, String fileBin, String title, String descr, final String url)
    {
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        ImageView imageView = new ImageView(activity);
        imageView.setAdjustViewBounds(true); // Включаем автомасштабирование
        imageView.setPadding(20, 20, 20, 20); // Добавляем отступы
        int maxWidth = (int) (activity.getResources().getDisplayMetrics().widthPixels * 0.4);
        int maxHeight = (int) (activity.getResources().getDisplayMetrics().heightPixels * 0.2);
        imageView.setMaxWidth(maxWidth);
        imageView.setMaxHeight(maxHeight);

        try {
            AssetManager assetManager = activity.getAssets();
            InputStream inputStream = assetManager.open(fileBin);
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            imageView.setImageBitmap(bitmap);
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setTitle(title)
                .setMessage(descr)
                .setView(imageView)
                .setPositiveButton("СКАЧАТЬ", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url)));
                    }
                })
                .setNegativeButton("ИГРАТЬ", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Обработчик нажатия на кнопку "ИГРАТЬ"
                    }
                })
                .setCancelable(true);

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    public static native void pc();
}
