package purchase.store

import com.google.gson.Gson
import org.json.JSONObject
import store.billing.Purchase

/** The JSON form in which [PurchaseStore] keeps each purchase. */
object Purchase2Json {
    fun toJson(p: Purchase): String = Gson().toJson(p)

    /**
     * Reads back the shape that toJson writes, going through the object's text form.
     */
    fun fromJson(json: JSONObject): Purchase = Gson().fromJson(json.toString(), Purchase::class.java)
}
