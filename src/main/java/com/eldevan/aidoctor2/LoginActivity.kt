package com.eldevan.aidoctor2

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

/** 登录 / 注册；已有 token 时直接进入主页。 */
class LoginActivity : AppCompatActivity() {
    private var register = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (Settings.token(this).isNotEmpty()) { openMain(); return }
        setContentView(R.layout.activity_login)
        val etUser = findViewById<EditText>(R.id.etUsername)
        val etPwd = findViewById<EditText>(R.id.etPassword)
        val btn = findViewById<Button>(R.id.btnAction)
        val toggle = findViewById<TextView>(R.id.tvToggle)

        toggle.setOnClickListener {
            register = !register
            btn.text = if (register) "注册" else "登录"
            toggle.text = if (register) "已有账号？去登录" else "没有账号？去注册"
        }
        btn.setOnClickListener {
            val user = etUser.text.toString().trim()
            val pwd = etPwd.text.toString()
            if (user.isEmpty() || pwd.isEmpty()) {
                Toast.makeText(this, "请输入用户名和密码", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            btn.isEnabled = false
            Thread {
                try {
                    Api.auth(this, user, pwd, register)
                    runOnUiThread { openMain() }
                } catch (e: Exception) {
                    runOnUiThread {
                        btn.isEnabled = true
                        Toast.makeText(this, e.message ?: "请求失败", Toast.LENGTH_SHORT).show()
                    }
                }
            }.start()
        }
    }

    private fun openMain() {
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }
}
