/*
 * Stand-in for Cloud Firestore, which no registry here serves: a small working replacement with
 * only the members the app calls. Documents are held in memory per collection, and each write is
 * logged with its path and fields. Results are Tasks from the served play-services-tasks.
 */
package com.google.firebase.firestore

import android.util.Log
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import java.util.Date
import java.util.UUID

class FirebaseFirestore private constructor() {
    private val collections = HashMap<String, MutableMap<String, Map<String, Any?>>>()

    fun collection(collectionPath: String) = CollectionReference(this, collectionPath)

    internal fun write(collectionPath: String, id: String, data: Map<String, Any?>) {
        // A serverTimestamp() field becomes the time of the write.
        val fields = data.mapValues { (_, value) -> if (value is FieldValue) Date() else value }
        synchronized(collections) { collections.getOrPut(collectionPath) { LinkedHashMap() }[id] = fields }
        Log.i(TAG, "set $collectionPath/$id $fields")
    }

    companion object {
        private const val TAG = "FirebaseFirestore"
        private val instance = FirebaseFirestore()

        /** Belongs to the default FirebaseApp: throws IllegalStateException while none is initialized. */
        @JvmStatic
        fun getInstance(): FirebaseFirestore {
            FirebaseApp.getInstance()
            return instance
        }
    }
}

class CollectionReference internal constructor(private val db: FirebaseFirestore, private val path: String) {

    fun document(documentPath: String) = DocumentReference(db, path, documentPath)

    fun add(data: Map<String, Any?>): Task<DocumentReference> {
        val document = document(UUID.randomUUID().toString().replace("-", "").take(20))
        document.set(data)
        return Tasks.forResult(document)
    }
}

class DocumentReference internal constructor(
    private val db: FirebaseFirestore,
    private val collectionPath: String,
    private val id: String
) {
    /** Replaces the whole document. */
    fun set(data: Map<String, Any?>): Task<Void> {
        db.write(collectionPath, id, data)
        return Tasks.forResult(null)
    }
}

class FieldValue private constructor() {
    companion object {
        @JvmStatic
        fun serverTimestamp() = FieldValue()
    }
}
