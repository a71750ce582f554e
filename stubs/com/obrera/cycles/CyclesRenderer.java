// Stand-in for the Cycles renderer the app ran on the device (a native engine, not rebuilt): it
// reads the scene file the app exports, takes its image size and sample count, reports progress as
// the real one does, and writes a plain image instead of a rendered one.
package com.obrera.cycles;

import android.graphics.Bitmap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

public final class CyclesRenderer {

    /**
     * Told the samples done so far; returning false stops the render.
     */
    public interface Progress {
        boolean onProgress(int samples, int samplesTotal);
    }

    private static final int STEPS = 4;

    private CyclesRenderer() {
    }

    /**
     * Renders the scene into a JPEG image; returns false when progress stopped it. A file that is
     * no Cycles scene, or has no camera, fails.
     */
    public static boolean render(File scene, File image, Progress progress) throws IOException {
        final Document document;
        try {
            document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(scene);
        } catch (Exception e) {
            throw new IOException("Cannot read the scene " + scene, e);
        }
        final Element root = document.getDocumentElement();
        if (!"cycles".equals(root.getTagName())) {
            throw new IOException("Not a Cycles scene: " + scene);
        }
        final Element camera = first(root, "camera");
        if (camera == null) {
            throw new IOException("The scene has no camera");
        }
        final int width = Integer.parseInt(camera.getAttribute("width"));
        final int height = Integer.parseInt(camera.getAttribute("height"));
        final Element integrator = first(root, "integrator");
        final int samples = integrator == null || integrator.getAttribute("aa_samples").isEmpty() ? 1 : Integer.parseInt(integrator.getAttribute("aa_samples"));

        for (int step = 1; step <= STEPS; step++) {
            if (!progress.onProgress(samples * step / STEPS, samples)) {
                return false;
            }
        }

        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFFB0C4DE);
        final File directory = image.getParentFile();
        if (directory != null && !directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Cannot create " + directory);
        }
        try (OutputStream stream = new FileOutputStream(image)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
        } finally {
            bitmap.recycle();
        }
        return true;
    }

    private static Element first(Element root, String name) {
        final NodeList nodes = root.getElementsByTagName(name);
        return nodes.getLength() == 0 ? null : (Element) nodes.item(0);
    }
}
