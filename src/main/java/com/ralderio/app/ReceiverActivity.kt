package com.ralderio.app

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.ralderio.app.databinding.ActivityReceiverBinding

/** 观看端。 */
class ReceiverActivity : AppCompatActivity() {

    private lateinit var binding: ActivityReceiverBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        ThemeUtil.apply(this)
        super.onCreate(savedInstanceState)
        binding = ActivityReceiverBinding.inflate(layoutInflater)
        setContentView(binding.root)
    }
}
