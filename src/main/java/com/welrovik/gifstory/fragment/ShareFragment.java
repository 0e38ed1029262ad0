/*
 * Shows a GIF and lets the user save it to the public pictures folder, share it through a chooser,
 * post it to Instagram as an MP4, or post an upload link to Facebook. The GIF is either the
 * handler's current gallery item or the edited model's filtered GIF, depending on the "from
 * gallery" argument. Every action first gets a file path through getGifPath, which is immediate
 * for a gallery item and asynchronous for a model that must be saved. Slow work runs on background
 * tasks that show the progress view and hide it again before the result reaches a listener. The
 * Uri of the first saved copy is cached in current and reused by later saves and shares.
 */
package com.welrovik.gifstory.fragment;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.gms.analytics.HitBuilders;
import com.welrovik.gifstory.Constants;
import com.welrovik.gifstory.R;
import com.welrovik.gifstory.gif.ConvertToVideoTask;
import com.welrovik.gifstory.model.GalleryItem;
import com.welrovik.gifstory.model.GifModel;
import com.welrovik.ultralabtools.fragments.BaseAbstractFragment;
import com.welrovik.ultralabtools.tasks.Executor;
import com.welrovik.ultralabtools.tasks.OnCompleteListener;
import com.welrovik.ultralabtools.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;
import org.jsoup.Jsoup;

import pl.droidsonroids.gif.GifDrawable;

public class ShareFragment extends BaseAbstractFragment<TransactionHandler> implements View.OnClickListener,Constants {


    /**
     * Sends a screen view only when a handler and its tracker both exist.
     */
    @Override
    protected void trackEvent() {
        if (transactionHandler != null && transactionHandler.getTracker() != null) {
            transactionHandler.getTracker().setScreenName("Open screen : " + this.getClass().getSimpleName());
            transactionHandler.getTracker().send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_share;
    }

    /**
     * The spinner is shown while a path is fetched or a copy, upload or conversion runs. Each
     * async path hides it again on completion.
     */
    private View progress;
    /**
     * This is the gallery Uri of the copy saved earlier. Once it is set, save and "more" reuse it
     * instead of writing a new file. A failed copy leaves it null, so the next press tries again.
     */
    private Uri current;
    /**
     * When no arguments are passed this stays false, so the screen works on the GIF model being
     * edited.
     */
    private boolean fromGallery;
    private GifModel gifModel;
    private GalleryItem galleryItem;
    private GifDrawable gifDrawable;
    private ImageView gifView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        progress = view.findViewById(R.id.progress);
        view.findViewById(R.id.back).setOnClickListener(this);
        view.findViewById(R.id.done).setOnClickListener(this);
        view.findViewById(R.id.save).setOnClickListener(this);
        view.findViewById(R.id.facebook).setOnClickListener(this);
        view.findViewById(R.id.instagram).setOnClickListener(this);
        view.findViewById(R.id.more).setOnClickListener(this);
        gifView = (ImageView) view.findViewById(R.id.preview);

        Bundle bundle = getArguments();
        if (bundle != null) {
            fromGallery = bundle.getBoolean("bundle.from.gallery", false);
        }
        // Exactly one source is kept and the other is set to null. The null checks in the click
        // handlers rely on this.
        if (fromGallery) {
            gifModel = null;
            galleryItem = transactionHandler.getCurrentItem();
        } else {
            galleryItem = null;
            gifModel = transactionHandler.getGifModel();
        }

        // Any failure while decoding the gallery file is only logged, and the preview stays empty.
        if (galleryItem != null) {
            try {
                gifDrawable = new GifDrawable(galleryItem.getFilePath()) ;
                gifView.setImageDrawable(gifDrawable);
                gifDrawable.setLoopCount(0);
                gifDrawable.start();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        if (gifModel != null) {
            try {
                // The model's filtered GIF is previewed, so the preview matches what getGifPath
                // saves.
                gifDrawable = new GifDrawable(gifModel.getFilteredGif());
                gifView.setImageDrawable(gifDrawable);
                gifDrawable.setLoopCount(0);
                gifDrawable.start();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops and recycles the drawable, if one was decoded, to free its frames with the view.
        if (gifDrawable != null) {
            gifDrawable.stop();
            gifDrawable.reset();
            gifDrawable.recycle();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                // The filters applied to the model are cleared before going back.
                if (gifModel != null) {
                    gifModel.getAppliedFilters().clear();
                }
                onBackPressed();
                break;
            case R.id.save:
                // With neither source present there is nothing to save.
                if (galleryItem == null && gifModel == null) {
                    return;
                }
                // The message appears only when the asynchronous copy finishes. A null Uri means
                // the copy or the gallery insert failed.
                copyToDevice(new OnCompleteListener<Uri>() {
                    @Override
                    public void success(Uri res) {
                        if (res != null) {
                            transactionHandler.showMessage("Saved to pictures");
                        } else {
                            transactionHandler.showMessage("Error when saving");
                        }
                    }
                });

                if (transactionHandler.getTracker() != null) {
                    transactionHandler.getTracker().send(new HitBuilders.EventBuilder()
                            .setCategory("Action")
                            .setAction("Save button clicked")
                            .build());
                }
                break;
            case R.id.facebook:
                shareOnFacebook();
                if (transactionHandler.getTracker() != null) {
                    transactionHandler.getTracker().send(new HitBuilders.EventBuilder()
                            .setCategory("Action")
                            .setAction("Facebook button clicked")
                            .build());
                }
                break;
            case R.id.instagram:
                shareOnInstagram();
                if (transactionHandler.getTracker() != null) {
                    transactionHandler.getTracker().send(new HitBuilders.EventBuilder()
                            .setCategory("Action")
                            .setAction("Instagram button clicked")
                            .build());
                }
                break;
            case R.id.more:
                shareOnDevice();
                if (transactionHandler.getTracker() != null) {
                    transactionHandler.getTracker().send(new HitBuilders.EventBuilder()
                            .setCategory("Action")
                            .setAction("More button clicked")
                            .build());
                }
                break;
            case R.id.done:
                // From the gallery, the back stack is popped down through the entry named after
                // PreviewFragment, so the user returns past the preview too. If no such entry
                // exists, nothing is popped and a single back step is taken instead.
                if (fromGallery) {
                    boolean popped = getFragmentManager().popBackStackImmediate(PreviewFragment.class.getSimpleName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    if (!popped) {
                        onBackPressed();
                    }
                } else {
                    // The edited model is cleared and dropped from the handler. The stack is then
                    // popped through the entry named after CameraFragment, scheduled rather than
                    // immediate.
                    gifModel.clear();
                    transactionHandler.setGifModel(null);
                    getFragmentManager().popBackStack(CameraFragment.class.getSimpleName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }
                break;
        }
    }

    /**
     * Calls the listener right away with the cached Uri when there is one. Otherwise it gets a
     * path, copies that file into the public pictures folder on a background task, and registers
     * the copy with the gallery. If the path is null, only the progress view is hidden and the
     * listener is never called.
     */
    private void copyToDevice(final OnCompleteListener<Uri> listener) {
        // Reuse the copy already added to the gallery
        if (current != null) {
            listener.success(current);
        } else {
            showProgress(true);
            getGifPath(new OnCompleteListener<String>() {
                @Override
                public void success(final String gifPath) {
                    if (gifPath == null) {
                        showProgress(false);
                    } else {
                        Executor.execute(new AsyncTask<String, Uri, Uri>() {
                            public String getCurrentTimeStamp() {
                                // Time fields use hyphens rather than colons, so the timestamp can
                                // appear in a file name.
                                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");
                                return dateFormat.format(new Date());
                            }

                            @Override
                            protected Uri doInBackground(String... strings) {
                                Uri insert = null;
                                try {
                                    File temp = new File(strings[0]);
                                    String name = "Gifstory - " + getCurrentTimeStamp() + ".gif";
                                    // Every save gets a new name from the current second. Two
                                    // saves within the same second would get the same name.
                                    File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), name);
                                    if (temp != null) {
                                        copy(temp, file);
                                        // The Uri comes from Utils.addGifToGallery. Any exception
                                        // from the copy or the insert is logged and leaves insert
                                        // null.
                                        insert = file == null ? null : Utils.addGifToGallery(transactionHandler.getContentRes(), file.getAbsolutePath(),file.getName());
                                    }

                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }
                                return insert;
                            }

                            @Override
                            protected void onPostExecute(Uri path) {
                                super.onPostExecute(path);
                                // The result is cached even when it is null. It then goes to the
                                // listener on the main thread.
                                current = path;
                                showProgress(false);
                                listener.success(path);
                            }
                        }, gifPath);
                    }
                }
            });
        }
    }

    /**
     * Copies the file in 1024-byte chunks. For example, a 2500-byte file is read as 1024, 1024 and
     * 452 bytes, and then read returns -1, which ends the loop.
     */
    public void copy(File src, File dst) throws IOException {
        // Both streams close on every path, a failed read or write included.
        try (InputStream in = new FileInputStream(src);
             OutputStream out = new FileOutputStream(dst)) {
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        }
    }

    /**
     * Opens the system chooser for the saved gallery copy, so sharing reuses or creates the same
     * file that save uses.
     */
    private void shareOnDevice() {
        if (galleryItem == null && gifModel == null) {
            return;
        }
        copyToDevice(new OnCompleteListener<Uri>() {
            @Override
            public void success(final Uri res) {
                if (res != null) {
                    try {
                        // The Uri goes both in the data and in EXTRA_STREAM, with the type set to
                        // image/gif. An exception from starting the chooser is swallowed.
                        Intent share = new Intent(Intent.ACTION_SEND);
                        share.setData(res);
                        share.setType("image/gif");
                        share.putExtra(Intent.EXTRA_STREAM, res);
                        startActivityForResult(Intent.createChooser(share,getResources().getString(R.string.share)), 8);
                    } catch (Throwable ignored) {
                    }
                } else {
                    transactionHandler.showMessage("Error when sharing");
                }
            }
        });
    }

    /**
     * The GIF is converted to MP4 first, because the intent is sent as video/mp4 straight to the
     * Instagram package.
     */
    private void shareOnInstagram() {
        if (galleryItem == null && gifModel == null) {
            return;
        }
        // Checked before any conversion, so no work is done when the app is missing.
        if (isInstagramInstalled()) {
            convertToVideo(new OnCompleteListener<Uri>() {
                @Override
                public void success(Uri res) {
                    try {
                        Intent instagram = new Intent(Intent.ACTION_SEND);
                        instagram.setType("video/mp4");
                        instagram.putExtra(Intent.EXTRA_TEXT, "#gifstory #gifstoryapp");
                        instagram.putExtra(Intent.EXTRA_STREAM, res);
                        instagram.setPackage("com.instagram.android");
                        startActivityForResult(instagram, 10);
                    } catch (Throwable ignored) {
                    }
                }
            });
        } else {
            transactionHandler.showMessage("Instagram app not found");
        }
    }

    /**
     * Uploads the GIF file, reads the "Url" field from the JSON reply, and sends that link plus
     * hashtags as plain text to the Facebook package.
     */
    private void shareOnFacebook() {
        if (galleryItem == null && gifModel == null) {
            return;
        }
        if (isFacebookInstalled()) {
            showProgress(true);
            getGifPath(new OnCompleteListener<String>() {
                @Override
                public void success(final String result) {
                    if (result == null) {
                        showProgress(false);
                    } else {
                        Executor.execute(new AsyncTask<Void, String, String>() {
                            @Override
                            protected String doInBackground(Void... voids) {
                                String url = null;
                                // The file is posted as a form part whose key and file name are
                                // both the local path. The upload endpoint comes from a system
                                // property when one is set. HTTP error bodies are still parsed,
                                // and the timeout is 10000 ms. Any failure, such as a network
                                // error, non-JSON body or missing "Url", leaves url null. The
                                // stream closes on every path.
                                try (InputStream upload = new FileInputStream(new File(result))) {
                                    url = new JSONObject(Jsoup.connect(System.getProperty("gifstory.upload.url", "https://upload.example/api/upload"))
                                            .ignoreContentType(true)
                                            .ignoreHttpErrors(true)
                                            .timeout(10000)
                                            .data(result, result, upload)
                                            .post()
                                            .body().text())
                                            .getString("Url");

                                } catch (Throwable e) {
                                }
                                return url;
                            }

                            @Override
                            protected void onPostExecute(String url) {
                                super.onPostExecute(url);
                                // Progress is hidden before either branch, so it clears even when
                                // the share intent throws.
                                showProgress(false);
                                // Progress is hidden in both cases, and a failed upload says so.
                                if (url == null) {
                                    transactionHandler.showMessage("Error when sharing");
                                } else {
                                    try {
                                        StringBuilder stringBuilder = new StringBuilder(url);
                                        stringBuilder.append("\n")
                                                .append("#gifstory")
                                                .append("\n")
                                                .append("#gifstoryapp");
                                        Intent facebook = new Intent(Intent.ACTION_SEND);
                                        facebook.setType("text/plain");
                                        facebook.putExtra(Intent.EXTRA_TEXT, stringBuilder.toString());
                                        facebook.setPackage("com.facebook.katana");
                                        startActivityForResult(facebook, 11);
                                    } catch (Throwable ignored) { }
                                }
                            }
                        });
                    }
                }
            });
        } else {
            transactionHandler.showMessage("Facebook app not found");
        }
    }

    /**
     * Returns a gallery item's path synchronously. A model has to be saved first, so its path
     * arrives later through the callback. Callers treat a null path as failure.
     */
    private void getGifPath(final OnCompleteListener<String> listener) {
        if (fromGallery) {
            listener.success(galleryItem.getFilePath());
        } else {
            gifModel.save(new OnCompleteListener<String>() {
                @Override
                public void success(String path) {
                    listener.success(path);
                }
            });
        }
    }

    /**
     * Detects the app by asking the package manager for its info. NameNotFoundException means it
     * is not installed.
     */
    private boolean isInstagramInstalled() {
        try {
            getActivity().getPackageManager().getApplicationInfo("com.instagram.android", 0);
            return true;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return false;
    }

    /**
     * Any exception, not just a missing package, counts as not installed.
     */
    private boolean isFacebookInstalled() {
        try {
            getActivity().getPackageManager().getApplicationInfo("com.facebook.katana", 0);
            return true;
        } catch (Throwable ignored) {
        }
        return false;
    }

    /**
     * Shows progress, gets the GIF path, and runs ConvertToVideoTask on it. Progress is hidden
     * before the resulting Uri is passed on. A null path hides progress without calling the
     * listener.
     */
    private void convertToVideo(final OnCompleteListener<Uri> uriOnCompleteListener) {
        showProgress(true);
        getGifPath(new OnCompleteListener<String>() {
            @Override
            public void success(final String result) {
                if (result == null) {
                    showProgress(false);
                } else {
                    Executor.execute(new ConvertToVideoTask(getActivity(), result, new OnCompleteListener<Uri>() {
                        @Override
                        public void success(Uri res) {
                            showProgress(false);
                            uriOnCompleteListener.success(res);
                        }
                    }));
                }
            }
        });
    }
}
