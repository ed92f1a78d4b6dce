package expo.modules;

import expo.modules.facecamera.FaceCameraModule;
import expo.modules.kotlin.modules.Module;
import java.util.Arrays;
import java.util.List;

/** The app's Expo modules, as Expo's autolinking generates them. */
public class ExpoModulesPackageList {
  public List<Class<? extends Module>> getModulesList() {
    return Arrays.<Class<? extends Module>>asList(FaceCameraModule.class);
  }
}
