/*
 * Two screens share one address form. AddAddressActivity sends the address and phone text as a
 * JSON body through saveAddress. On success it finishes with RESULT_OK and the returned data.id
 * under "ADDRESS_ID". EditDeleteAddressActivity keeps that save path, but first fills the form
 * from the last address the server lists and keeps its id in addressId, so a later save carries
 * that id; its delete finishes with RESULT_CANCELED and -1. Every call goes through send, which
 * runs it on the io scheduler, answers on the main thread and shows a failure as a toast.
 */
package co.classplus.app.ui.common.videostore.batchdetail.overview

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import co.classplus.app.ClassplusApplication
import co.classplus.app.data.network.retrofit.RetrofitException
import co.jarvis.seth.R
import co.jarvis.seth.databinding.ActivityAddressBinding
import com.google.gson.JsonObject
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * Adds a delivery address (plainest form: the address and a phone number); saved on the server, its
 * id goes back to the caller as "ADDRESS_ID".
 */
open class AddAddressActivity : AppCompatActivity() {

    protected lateinit var binding: ActivityAddressBinding
    protected val api get() = (application as ClassplusApplication).apiService
    /**
     * Null means a new address; once set, the save body carries it as "id".
     */
    protected var addressId: Int? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAddressBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setTitle(R.string.add_address)
        binding.btnSave.setOnClickListener {
            val body = JsonObject().apply {
                addressId?.let { addProperty("id", it) }
                addProperty("address", binding.etAddress.text.toString())
                addProperty("phoneNumber", binding.etPhone.text.toString())
            }
            send(api.saveAddress(api.authToken, body)) {
                // The response's data object must hold an integer id, and that id is what the
                // caller receives.
                finishWith(RESULT_OK, it.getAsJsonObject("data").get("id").asInt)
            }
        }
    }

    protected fun finishWith(result: Int, id: Int) {
        setResult(result, Intent().putExtra("ADDRESS_ID", id))
        finish()
    }

    protected fun <T : Any> send(call: Observable<T>, onSuccess: (T) -> Unit) {
        call.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(onSuccess) {
            // A RetrofitException shows its errorMessage; any other error shows its own message.
            Toast.makeText(this, (it as? RetrofitException)?.errorMessage ?: it.message, Toast.LENGTH_SHORT).show()
        }
    }
}

/** Edits or deletes the saved delivery address (plainest form); a delete gives the caller no address. */
class EditDeleteAddressActivity : AddAddressActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.select_address)
        send(api.getAddresses(api.authToken)) { answer ->
            val address = answer.getAsJsonArray("data").lastOrNull()?.asJsonObject ?: return@send
            addressId = address.get("id").asInt
            binding.etAddress.setText(address.get("address")?.asString)
            binding.etPhone.setText(address.get("phoneNumber")?.asString)
            binding.btnDelete.visibility = View.VISIBLE
        }
        binding.btnDelete.setOnClickListener {
            send(api.deleteAddress(api.authToken, addressId ?: -1)) { finishWith(RESULT_CANCELED, -1) }
        }
    }
}
