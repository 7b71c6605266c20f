/*
 * Sends a model as a JSON POST to the client's API address on a background thread and reports the
 * outcome to a callback. The reply is parsed as the expected response type. If that gives null or
 * an unsuccessful result, the reply is parsed again as AuthFailed and passed to onRequestFailed
 * with the HTTP code. The callbacks run on the background thread.
 */
package com.dratetro.contagtlivelocationsharing.networking

import android.os.AsyncTask
import com.dratetro.contagtlivelocationsharing.LocationSharing
import com.dratetro.contagtlivelocationsharing.model.BaseModel
import com.dratetro.contagtlivelocationsharing.model.responses.AuthFailed
import com.dratetro.contagtlivelocationsharing.model.responses.ResponseModel
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlin.reflect.KClass
import kotlinx.serialization.InternalSerializationApi

@InternalSerializationApi
internal class API<T: ResponseModel> : AsyncTask<Void?, Void?, Int>() {

    private lateinit var responseClass: KClass<T>
    private lateinit var requestCompleted: RequestCompleted<T>
    private lateinit var model: BaseModel

    /**
     * The fields must be set before execute, because doInBackground reads them. An AsyncTask
     * instance can be executed only once, so each request needs a new API.
     */
    fun request(model: BaseModel, responseClass: KClass<T>, requestCompleted: RequestCompleted<T>) {
        this.requestCompleted = requestCompleted
        this.model = model
        this.responseClass = responseClass
        execute()
    }

    override fun doInBackground(vararg params: Void?): Int {
        val url = URL(LocationSharing.client.apiUri)
        val urlConnection = url.openConnection() as HttpURLConnection
        try {
            val data = model.toJsonString()
            with(urlConnection) {
                requestMethod = "POST"
                doOutput = true
                connectTimeout = 60000
                readTimeout = 60000
                // The fixed length is the byte count of the encoded string, which can differ from
                // its character count for non-ASCII data.
                setFixedLengthStreamingMode(data.toByteArray().size)
                val osw = OutputStreamWriter(outputStream)
                osw.write(data)
                osw.flush()

                BufferedReader(InputStreamReader(inputStream)).use { reader ->
                    val response = StringBuffer()

                    var inputLine = reader.readLine()
                    while (inputLine != null) {
                        response.append(inputLine)
                        inputLine = reader.readLine()
                    }
                    try {
                        val res = Gson().fromJson(response.toString(), responseClass.java) // here responseClass.java is used to get java Class object of KClass Object
                        // Gson returns null for an empty body, so an empty reply takes this
                        // failure branch, just as a false success flag does.
                        if (res?.isSuccessful() == true) {
                            requestCompleted.onRequestCompleted(res)
                        } else {
                            val errorResponse = Gson().fromJson(response.toString(), AuthFailed::class.java)
                            requestCompleted.onRequestFailed(errorResponse, responseCode, responseMessage)
                        }
                    } catch (e: JsonSyntaxException) {
                        // 499 marks a reply that arrived but was not valid JSON. Other exceptions,
                        // including connection errors, go to the 500 case below.
                        requestCompleted.onRequestFailed(null, 499, if(e.message != null) e.message.toString() else "JsonSyntaxException")
                    }
                }
            }
        } catch (e: Exception) {
            requestCompleted.onRequestFailed(null, 500, e.message ?: "unknown error")
        } finally {
            urlConnection.disconnect()
        }
        return 1
    }
}
