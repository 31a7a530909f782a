// Stand-in for Firebase Installations (firebase-installations is not served): the installation
// id host. getId gives one id for the life of the process, as a completed Task; it needs no
// context and no FirebaseApp.
package com.google.firebase.installations;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseInstallations {
    private static final FirebaseInstallations INSTANCE = new FirebaseInstallations();

    /**
     * This stub makes a new id each process, unlike Firebase, which keeps one id across restarts.
     */
    private final String id = "f" + UUID.randomUUID().toString().replace("-", "").substring(0, 21);

    private FirebaseInstallations() {
    }

    public static FirebaseInstallations getInstance() {
        return INSTANCE;
    }

    public Task<String> getId() {
        return Tasks.forResult(id);
    }
}
