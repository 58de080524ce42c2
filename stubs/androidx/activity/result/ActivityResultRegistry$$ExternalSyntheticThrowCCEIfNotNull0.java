// Stand-in for a helper that the Android compiler makes and no package ships: VoiceDatabase_Impl
// calls it on a Room callback that must not be there, and it throws for any non-null argument.
package androidx.activity.result;

public final class ActivityResultRegistry$$ExternalSyntheticThrowCCEIfNotNull0 {
    public static void m(Object value) {
        if (value != null) {
            throw new ClassCastException();
        }
    }
}
