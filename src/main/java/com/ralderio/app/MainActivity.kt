package com.ralderio.app

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.ralderio.app.databinding.ActivityMainBinding

/** 开播控制台。 */
class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        ThemeUtil.apply(this)
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
    }
}
