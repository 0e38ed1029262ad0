/*
 * Host stand-in: does under Robolectric what Android and the person do before the app shows, and
 * nothing more. It starts the content server, points the app's server settings at it, grants the
 * permissions a person would allow, reports a back camera and hands the app's service to binders.
 */
package com.welrovik.stubs;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.hardware.Camera;

import com.welrovik.gifstory.service.ServiceHelper;
import com.welrovik.ultralabtools.tasks.BaseBackgroundTask;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.io.IOException;

import static org.robolectric.Shadows.shadowOf;

public final class AndroidHost {
    private static ContentServer server;

    private AndroidHost() {
    }

    /**
     * One server for the whole run; the settings point the app at it.
     */
    public static synchronized ContentServer server() throws IOException {
        if (server == null) {
            server = new ContentServer(new File("stubs/content"));
            System.setProperty(BaseBackgroundTask.SERVER_URL_SETTING, server.getUrl());
            System.setProperty("gifstory.upload.url", server.getUrl() + "/api/upload");
        }
        return server;
    }

    /**
     * Permissions granted, a back camera at 90 degrees, and the service created for binding.
     */
    public static ServiceHelper prepare() throws IOException {
        server();
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        ServiceHelper service = Robolectric.buildService(ServiceHelper.class).create().get();
        ComponentName name = new ComponentName(application, ServiceHelper.class);
        shadowOf(application).setComponentNameAndServiceForBindService(name, service.onBind(new Intent().setComponent(name)));
        return service;
    }
}
