package mellevex.taskd;

import mellevex.imsession.IMEnvBase;

import java.io.File;

public class IMNetScript {

  /**
   * A peer is down while DICOM_VAR/devices/<id>.down exists.
   */
  public static boolean isPeerDown(String id) {
    return new File(IMEnvBase.getEnv("DICOM_VAR") + "/devices/" + id + ".down").exists();
  }
}
