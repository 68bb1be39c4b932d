/*
 * Keeps purchase receipts in private shared preferences as one JSON string per SKU key.
 * saveReceipts writes or removes entries in one batched edit, findReceipt and getAllReceipts read
 * them back through Purchase2Json, and clear2 wipes the file.
 */
package purchase.store

import android.content.Context
import com.amazon.device.iap.model.Receipt
import org.json.JSONObject
import store.billing.Purchase as Purchase2

class PurchaseStore(context: Context) {
    private val prefs = context.getSharedPreferences("amazon.purchases", Context.MODE_PRIVATE)

    fun findReceipt(sku: String): Purchase2? {
        // The exact key is tried first; otherwise the first key containing the SKU as a substring
        // is used, so with several matches the result depends on map iteration order.
        val purchase = prefs.getString(sku, null) ?: prefs.all.entries.firstOrNull {
            it.key.contains(sku)
        }?.value?.toString() ?: return null
        return Purchase2Json.fromJson(JSONObject(purchase))
    }

    fun getAllReceipts(): List<Purchase2> {
        return prefs.all.values.map {
        	Purchase2Json.fromJson(JSONObject(it as String))
        }.toList()
    }    
    
    fun saveReceipts(receipts: List<Receipt>, userId: String?) {
        val editor = prefs.edit()
        for (purchase in receipts) {
            // A receipt with a cancel date deletes that SKU's entry instead of storing it.
            if (purchase.cancelDate != null) {
                editor.remove(purchase.sku)
            } else {
                editor.putString(
                    purchase.sku, 
                    Purchase2Json.toJson(
                        Purchase2(
                            productIdentifier = purchase.sku, 
                            transactionIdentifier = purchase.receiptId,
                            receipt = purchase.receiptId,
                            userId = userId
                        )
                    )
                )
            }
        }
        // apply commits every put and remove together and writes to disk asynchronously.
        editor.apply()
    }

    fun hasReceipts(): Boolean {
        return prefs.all.isNotEmpty()
    }
    
    fun clear2() {
        prefs.edit().clear().apply()
    }    
}
