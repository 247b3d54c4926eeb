package app.enums

/** A runtime permission request and, once answered, its result. */
sealed class PermissionUseCase {

    class Request(val requestCode: Int, val permissions: Array<String>) : PermissionUseCase() {
        private var granted = false

        fun isGranted() = granted

        fun answered(grantResults: IntArray) = apply {
            // Empty results, as on a cancelled request, count as denied. A single denial denies
            // the whole request.
            granted = grantResults.isNotEmpty() && grantResults.all { it == android.content.pm.PackageManager.PERMISSION_GRANTED }
        }
    }
}
