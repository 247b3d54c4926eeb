package i8

import android.app.AlertDialog
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import app.drawer.DrawerBaseActivity
import calsalor.CalsaLorFragment
import co.classplus.app.ClassplusApplication
import co.jarvis.seth.R
import co.jarvis.seth.databinding.ActivityDrawerBinding
import wh.DrawerViewModel

/** The home screen: the drawer, with the signed-in user's content in the middle (a tutor's dashboard). */
class BaseHomeActivity : DrawerBaseActivity() {

    override val viewModel: DrawerViewModel by lazy {
        ViewModelProvider(this, DrawerViewModel.Factory((application as ClassplusApplication).apiService))
            .get(DrawerViewModel::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivityDrawerBinding.inflate(layoutInflater)
        setContentView(binding.root)
        attachBinding(binding)
        setSupportActionBar(binding.toolbar)
        setupViews(binding.drawerLayout, binding.toolbar)
        viewModel.tcDialogState().observe(this) { show ->
            if (show) {
                AlertDialog.Builder(this)
                    .setTitle(R.string.terms_and_conditions)
                    .setMessage(R.string.accept_terms_and_conditions)
                    .setPositiveButton(R.string.accept, null)
                    .show()
            }
        }
        viewModel.fetchOrgDetails()
        if (savedInstanceState == null && viewModel.isTutor()) {
            val dashboard = CalsaLorFragment.newInstance(true)
            supportFragmentManager.beginTransaction().replace(R.id.content_frame, dashboard).commitNow()
            dashboard.registerCallback()
        }
    }
}
