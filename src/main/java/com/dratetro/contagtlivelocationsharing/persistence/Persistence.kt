/*
 * Stores the worker's job set as a JSON string in the activity's private preferences and reads it
 * back. save turns each Share or Subscription into a small tagged JSON object through
 * JobSerializer, and load parses the stored text into a JsonArray of those objects. setContext
 * must supply the Activity first; until then save writes nothing.
 */
package com.dratetro.contagtlivelocationsharing.persistence

import android.app.Activity
import android.content.Context
import com.dratetro.contagtlivelocationsharing.model.worker.Job
import com.dratetro.contagtlivelocationsharing.sharing.Share
import com.dratetro.contagtlivelocationsharing.subscription.Subscription
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type
import kotlinx.serialization.InternalSerializationApi

class Persistence {

     /**
      * Key of the single preferences entry that holds the whole job list; each save overwrites it.
      */
     private val preferenceKey = "CNGT_LOCATIONSHARING_STORED_JOBS"
    private var activity: Activity? = null




    /**
     * Returns the stored tagged objects as a JsonArray, not as Job instances; a missing entry
     * falls back to "[]", which yields an empty array.
     */
    fun load(): Any? {

        val gson = Gson()
        val string = activity?.getPreferences(Context.MODE_PRIVATE)?.getString(preferenceKey, "[]")
        // Parsed with the raw HashSet type, so each element comes back in Gson's generic map form,
        // and equal objects collapse into one.
        val array: HashSet<*> = gson.fromJson(string, HashSet::class.java)
        return gson.toJsonTree(array).asJsonArray

    }

    fun save(job: HashSet<Job>) {
        val gsonBuilder = GsonBuilder()
        // The adapter is bound to the raw HashSet class, which matches the runtime class of the
        // passed set, so toJson goes through JobSerializer instead of reflection.
        gsonBuilder.registerTypeAdapter(HashSet::class.java, JobSerializer())

        // Holds the set's monitor while iterating it; ShareManager locks ShareWorker.jobs the same
        // way when it adds or removes shares.
        val json = synchronized(job) { gsonBuilder.create().toJson(job) }
        activity?.getPreferences(Context.MODE_PRIVATE)?.let {
            val edit = it.edit()
            edit.putString(preferenceKey, json)
            // commit writes synchronously, unlike apply; its success flag is ignored.
            edit.commit()
        }
    }

    /**
     * Must be called before load or save, since both reach preferences only through this activity;
     * returns this so calls can be chained.
     */
    fun setContext(context: Activity): Persistence {
        activity = context;
        return this;
    }

    /**
     * Writes each job as a flat object tagged by "type": a Share keeps its five settings, a
     * Subscription only its alias, and any other Job is left out, e.g. a Share with alias "a" and
     * floor 2 becomes {"type":"share","alias":"a",...,"floor":2}.
     */
    class JobSerializer : JsonSerializer<HashSet<Job>> {

        @InternalSerializationApi
        override fun serialize(
            jobs: HashSet<Job>,
            type: Type,
            ctx: JsonSerializationContext
        ): JsonElement {

            val array = JsonArray();

            jobs.forEach {
                if (it is Share) {

                    val obj = JsonObject()
                    obj.addProperty("type", "share")
                    obj.addProperty("alias", it.alias)
                    obj.addProperty("validForMinutes", it.validForMinutes)
                    obj.addProperty("buildingId", it.buildingId)
                    obj.addProperty("floor", it.floor)
                    obj.addProperty("forceRecreate", it.forceRecreate)


                    array.add(ctx.serialize(obj))
                } else
                    if (it is Subscription) {
                        val obj = JsonObject()
                        obj.addProperty("type", "subscription")
                        obj.addProperty("alias", it.alias)
                        array.add(ctx.serialize(obj))
                    }
            }
            return array
        }

    }


}
