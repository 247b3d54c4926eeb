package base

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import data.ApiService
import javax.inject.Inject

/** Makes the screens' ViewModels, each from the data manager (its one constructor argument). */
class ViewModelFactory @Inject constructor(private val apiService: ApiService) : ViewModelProvider.Factory {
    /**
     * Each ViewModel made here needs a public constructor taking only ApiService, or
     * getConstructor throws NoSuchMethodException.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T = modelClass.getConstructor(ApiService::class.java).newInstance(apiService)
}
