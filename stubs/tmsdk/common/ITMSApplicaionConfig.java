package tmsdk.common;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for the security SDK's config callback, outside code not available here: returns the SDK settings to use. */
public interface ITMSApplicaionConfig {
    HashMap<String, String> config(Map<String, String> map);
}
