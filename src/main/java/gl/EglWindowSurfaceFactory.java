/*
 * Creates and destroys EGL window surfaces for GLSurfaceView, and returns null instead of a
 * surface when an input is missing or creation throws.
 */
package gl;

import android.opengl.GLSurfaceView;
import android.util.Log;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class EglWindowSurfaceFactory implements GLSurfaceView.EGLWindowSurfaceFactory {
   @Override
   public EGLSurface createWindowSurface(EGL10 egl, EGLDisplay display, EGLConfig config, Object nativeWindow) {
      EGLSurface result = null;
      if (display != null && config != null && nativeWindow != null) {
         try {
            // The null attribute list asks EGL for default surface attributes.
            result = egl.eglCreateWindowSurface(display, config, nativeWindow, null);
         } catch (Exception e) {
            // The exception is logged and swallowed, so the caller receives null.
            Log.e("EGLWindowSurfaceFactory", "eglCreateWindowSurface", e);
         }
      }

      return result;
   }

   @Override
   public void destroySurface(EGL10 egl, EGLDisplay display, EGLSurface surface) {
      egl.eglDestroySurface(display, surface);
   }
}
