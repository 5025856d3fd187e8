/*
 * Plays a looping alert sound and publishes alert state as read-only StateFlows for observers:
 * whether the sound is playing, the per-session switch, the current unviewed alerts, and whether
 * the dialog is shown. checkAndPlayAlert drives the normal path. It keeps the unviewed alerts and,
 * only when both the global and session switches allow, shows the dialog and starts the sound.
 * When no unviewed alerts remain, it clears everything. One MediaPlayer is held at a time,
 * recreated on each start and freed by stopAlertSound or release.
 */
package com.weldelia.utils

import android.content.Context
import android.media.MediaPlayer
import android.util.Log
import com.weldelia.R
import com.weldelia.data.model.Alert
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * 警报声音管理类
 * 用于管理警报声音的播放、停止和状态
 */
class AlertSoundManager(private val context: Context) {

    private val TAG = "AlertSoundManager"

    // 媒体播放器
    private var mediaPlayer: MediaPlayer? = null

    // 播放状态
    private val _isPlaying = MutableStateFlow(false)
    val isPlaying: StateFlow<Boolean> = _isPlaying

    // 警报是否启用（本次会话）
    private val _alertEnabledForSession = MutableStateFlow(true)
    val alertEnabledForSession: StateFlow<Boolean> = _alertEnabledForSession

    // 新警报状态
    private val _newAlerts = MutableStateFlow<List<Alert>>(emptyList())
    val newAlerts: StateFlow<List<Alert>> = _newAlerts

    // 是否显示警报对话框
    private val _showAlertDialog = MutableStateFlow(false)
    val showAlertDialog: StateFlow<Boolean> = _showAlertDialog
    
    // 初始化块
    init {
        Log.d(TAG, "AlertSoundManager初始化")
    }

    /**
     * 设置警报是否启用（本次会话）
     */
        fun setAlertEnabledForSession(enabled: Boolean) {
            Log.d(TAG, "设置本次会话警报状态: $enabled")
        // Re-enabling plays nothing by itself; sound resumes only on a later checkAndPlayAlert or
        // forceShowAlert.
        _alertEnabledForSession.value = enabled

        // 如果禁用警报，停止当前播放
        if (!enabled) {
            stopAlertSound()
            _showAlertDialog.value = false
        }
    }

    /**
     * 播放警报声音
     */
    fun playAlertSound() {
        // While the flag is true, repeat calls do nothing. Once the error listener or
        // stopAlertSound clears it, the next call builds a fresh player.
        if (_isPlaying.value) {
            Log.d(TAG, "警报声音已在播放中，跳过")
            return
        }

        try {
            Log.d(TAG, "准备播放警报声音")

            // 重新创建MediaPlayer，确保资源正确加载
            mediaPlayer?.release()
            mediaPlayer = null
            
            // 创建一个新的MediaPlayer
            mediaPlayer = MediaPlayer.create(context, R.raw.alert)
            
            // MediaPlayer.create returns null when it fails. This returns with _isPlaying still
            // false, so a later call tries again.
            if (mediaPlayer == null) {
                Log.e(TAG, "无法创建MediaPlayer，可能是资源未找到")
                return
            }
            
            // 设置播放完成后重新开始
            mediaPlayer?.setOnCompletionListener {
                Log.d(TAG, "警报声音播放完成，重新开始")
                // Restarting on completion loops the sound until stopAlertSound or an error ends
                // it.
                mediaPlayer?.start()
            }

            // 设置错误监听
            mediaPlayer?.setOnErrorListener { _, what, extra ->
                Log.e(TAG, "MediaPlayer错误: what=$what, extra=$extra")
                // Returning true marks the error handled, so the completion listener does not fire
                // and restart playback. The player is kept until the next playAlertSound or release
                // releases it.
                _isPlaying.value = false
                true
            }
            
            // 设置音量
            mediaPlayer?.setVolume(1f, 1f)

            // 开始播放
            mediaPlayer?.start()
            // The flag is set only after start() returns. If anything above throws, the catch
            // leaves it false.
            _isPlaying.value = true

            Log.d(TAG, "开始播放警报声音 - 成功")
        } catch (e: Exception) {
            Log.e(TAG, "播放警报声音失败: ${e.message}")
            e.printStackTrace()
        }
    }

    /**
     * 停止警报声音
     */
    fun stopAlertSound() {
        try {
            Log.d(TAG, "尝试停止警报声音")
            
            // Both conditions must hold. When the flag is false, an existing player is left
            // untouched and the call only logs.
            if (_isPlaying.value && mediaPlayer != null) {
                // 确保停止MediaPlayer
                mediaPlayer?.stop()
                mediaPlayer?.release()
                mediaPlayer = null
                _isPlaying.value = false
                
                Log.d(TAG, "停止播放警报声音 - 成功")
            } else {
                Log.d(TAG, "警报声音未在播放中，无需停止")
            }
        } catch (e: Exception) {
            Log.e(TAG, "停止警报声音失败: ${e.message}")
            e.printStackTrace()
        }
    }
    
    /**
     * 强制显示警报对话框
     */
        fun forceShowAlert() {
            Log.d(TAG, "强制显示警报弹窗")
        // Unlike checkAndPlayAlert, this ignores both the global and session switches.
        _showAlertDialog.value = true
        playAlertSound()
    }

    /**
     * 检查并更新警报状态
     * @param alerts 警报列表
     * @param isAlertEnabled 全局警报开关状态
     */
    fun checkAndPlayAlert(alerts: List<Alert>, isAlertEnabled: Boolean) {
        // 过滤出未处理警报（viewed为false）
        val unviewedAlerts = alerts.filter { !it.viewed }
        Log.d(TAG, "检查警报 - 未处理警报数量: ${unviewedAlerts.size}, 全局警报开关: $isAlertEnabled, 本次会话警报开关: ${_alertEnabledForSession.value}")

        // For example, with three alerts of which one has viewed = false, newAlerts holds that
        // one. The dialog and sound start only if both switches are on. Otherwise the dialog and
        // any current sound stay as they were.
        if (unviewedAlerts.isNotEmpty()) {
            _newAlerts.value = unviewedAlerts

            // 检查全局和本次会话的警报开关
            if (isAlertEnabled && _alertEnabledForSession.value) {
                Log.d(TAG, "满足警报条件，显示警报弹窗")
                _showAlertDialog.value = true
                playAlertSound()
            } else {
                Log.d(TAG, "有未处理警报，但警报开关关闭")
            }
        } else {
                    // An empty list, or one where every alert is viewed, clears the list, hides
                    // the dialog and stops the sound.
                    Log.d(TAG, "没有未处理警报，关闭警报")
                    _newAlerts.value = emptyList()
                    _showAlertDialog.value = false
            stopAlertSound()
        }
    }

    /**
     * 隐藏警报对话框
     */
        fun dismissAlertDialog() {
            Log.d(TAG, "关闭警报弹窗")
        // This does not clear newAlerts or mark anything viewed, so the next checkAndPlayAlert
        // with the same unviewed alerts shows the dialog again.
        _showAlertDialog.value = false
        stopAlertSound()
    }

    /**
     * 释放资源
     */
    fun release() {
        Log.d(TAG, "释放警报管理器资源")
        // Stops the sound and releases a player left after a playback error; the state flows keep
        // their last values.
        stopAlertSound()
        mediaPlayer?.release()
        mediaPlayer = null
    }
}
