/*
 * Shows a form for one family member's health profile, pre-filled from intent extras, and sends
 * the edited record to the backend when Save is tapped. Free-text fields are filled straight from
 * extras. Blood type, smoking and drinking each pair a stored-value list with a label list of the
 * same order, so a spinner position maps back to the stored value. The relation list is built
 * around the incoming relation. Save checks the name, builds a Profile, calls Api.saveProfile on a
 * worker thread, and returns to the UI thread to re-enable the button and either close or show the
 * error.
 */
package com.eldevan.aidoctor2

import android.os.Bundle
import android.view.MenuItem
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

class MemberEditActivity : AppCompatActivity() {
    /**
     * Stays 0 when the "id" extra is missing; it is passed into Profile unchanged, and only a
     * value above 0 switches the title to edit mode.
     */
    private var profileId = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_member_edit)
        profileId = intent.getIntExtra("id", 0)

        val etName = findViewById<EditText>(R.id.etName)
        val rgGender = findViewById<RadioGroup>(R.id.rgGender)
        val etBirth = findViewById<EditText>(R.id.etBirthYear)
        val etConditions = findViewById<EditText>(R.id.etConditions)
        val etAllergies = findViewById<EditText>(R.id.etAllergies)
        val etMed = findViewById<EditText>(R.id.etMedications)
        val etFamily = findViewById<EditText>(R.id.etFamilyHistory)
        val etSurgery = findViewById<EditText>(R.id.etSurgeryHistory)
        val spRelation = findViewById<Spinner>(R.id.spRelation)
        val spBlood = findViewById<Spinner>(R.id.spBloodType)
        val spSmoking = findViewById<Spinner>(R.id.spSmoking)
        val spDrinking = findViewById<Spinner>(R.id.spDrinking)
        val btnSave = findViewById<Button>(R.id.btnSave)

        // 枚举选项（value 存后端，label 显示给用户）
        val bloodOptions = listOf("", "A型", "B型", "AB型", "O型", "不详")
        // Each label list must stay index-aligned with its options list, because a save reads
        // options[selectedItemPosition]; index 0 stores "" while showing 未选择.
        val bloodLabels = listOf("未选择", "A型", "B型", "AB型", "O型", "不详")
        val smokeOptions = listOf("", "不吸烟", "已戒烟", "偶尔吸", "经常吸")
        val smokeLabels = listOf("未选择", "不吸烟", "已戒烟", "偶尔吸", "经常吸")
        val drinkOptions = listOf("", "不喝酒", "已戒酒", "偶尔喝", "经常喝")
        val drinkLabels = listOf("未选择", "不喝酒", "已戒酒", "偶尔喝", "经常喝")

        // Only labels reach the adapter, so the link back to stored values rests on list order
        // alone.
        fun setupSpinner(sp: Spinner, labels: List<String>) {
            val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, labels)
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            sp.adapter = adapter
        }
        setupSpinner(spBlood, bloodLabels)
        setupSpinner(spSmoking, smokeLabels)
        setupSpinner(spDrinking, drinkLabels)

        // Absent extras come back null, which leaves the field empty.
        etName.setText(intent.getStringExtra("name"))
        etBirth.setText(intent.getStringExtra("birth_year"))
        etConditions.setText(intent.getStringExtra("conditions"))
        etAllergies.setText(intent.getStringExtra("allergies"))
        etMed.setText(intent.getStringExtra("medications"))
        etFamily.setText(intent.getStringExtra("family_history"))
        etSurgery.setText(intent.getStringExtra("surgery_history"))
        // 枚举字段：从 intent 读已有值，回显到 Spinner
        spBlood.setSelection(bloodOptions.indexOf(intent.getStringExtra("blood_type") ?: "").coerceAtLeast(0))
        // indexOf gives -1 for a missing or unlisted value, so the spinner falls back to index 0,
        // e.g. "偶尔吸" selects 3 but "每天" selects 0 and would be saved as "".
        spSmoking.setSelection(smokeOptions.indexOf(intent.getStringExtra("smoking") ?: "").coerceAtLeast(0))
        spDrinking.setSelection(drinkOptions.indexOf(intent.getStringExtra("drinking") ?: "").coerceAtLeast(0))
        // 手机号
        findViewById<EditText>(R.id.etPhone).setText(intent.getStringExtra("phone"))
        findViewById<EditText>(R.id.etAddress).setText(intent.getStringExtra("address"))
        // Any gender other than "女", including none, checks the male button.
        rgGender.check(if (intent.getStringExtra("gender") == "女") R.id.rbFemale else R.id.rbMale)

        // 关系 Spinner
        val rel = intent.getStringExtra("relation")
        // A stored relation that the list lacks, such as "spouse" or "sibling", joins it, so a save keeps it.
        val relations = listOf("self", "child", "wife", "parent", "other").let { if (rel.isNullOrBlank() || rel in it) it else it + rel }
        // Labels follow the order of relations, so relations[position] on save gives back the code
        // shown.
        val relationLabels = relations.map { relationName(it) }
        val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, relationLabels)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spRelation.adapter = adapter
        // A missing relation gives -1, which falls back to index 0, "self".
        spRelation.setSelection(relations.indexOf(rel).coerceAtLeast(0))

        if (profileId > 0) {
            title = "编辑成员档案"
        }
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        btnSave.setOnClickListener {
            // Trimming first means a name of only spaces fails the check below.
            val name = etName.text.toString().trim()
            if (name.isEmpty()) {
                Toast.makeText(this, "请输入姓名", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // Arguments are positional, so their order must match Profile's constructor.
            val p = Profile(
                profileId,
                name,
                if (rgGender.checkedRadioButtonId == R.id.rbFemale) "女" else "男",
                etBirth.text.toString().trim(),
                etConditions.text.toString().trim(),
                etAllergies.text.toString().trim(),
                etMed.text.toString().trim(),
                relations[spRelation.selectedItemPosition],
                etFamily.text.toString().trim(),
                etSurgery.text.toString().trim(),
                bloodOptions[spBlood.selectedItemPosition],
                smokeOptions[spSmoking.selectedItemPosition],
                drinkOptions[spDrinking.selectedItemPosition],
                findViewById<EditText>(R.id.etPhone).text.toString().trim(),
                findViewById<EditText>(R.id.etAddress).text.toString().trim()
            )
            // Disabled until the worker finishes, so repeated taps cannot start parallel saves.
            btnSave.isEnabled = false
            // The network call runs off the main thread; every view change goes through
            // runOnUiThread.
            Thread {
                try {
                    Api.saveProfile(this, p)
                    runOnUiThread {
                        btnSave.isEnabled = true
                        Toast.makeText(this, "保存成功", Toast.LENGTH_SHORT).show()
                        finish()
                    }
                } catch (e: Exception) {
                    // Runs on the worker thread, before the error toast is queued.
                    redirectIfAuthError(e)
                    runOnUiThread {
                        btnSave.isEnabled = true
                        Toast.makeText(this, e.message ?: "保存失败", Toast.LENGTH_LONG).show()
                    }
                }
            }.start()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The Up arrow closes the screen without saving.
        if (item.itemId == android.R.id.home) { finish(); return true }
        return super.onOptionsItemSelected(item)
    }
}
