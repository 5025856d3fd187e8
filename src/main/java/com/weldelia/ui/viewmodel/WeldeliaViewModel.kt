/*
 * Holds the screen state for login, the alert list and alert sounds, exposing each piece as a
 * read-only StateFlow backed by a private MutableStateFlow. At construction it follows the
 * session's login and alert-enabled flows and its own alert list, so a change in any of them
 * refreshes data, recounts unviewed alerts or reruns the sound check. Public actions call the
 * repository, collect the flow it returns and fold each Result into these flows, setting an error
 * message on failure. Sound and dialog state live in AlertSoundManager, which gets the current
 * list and enabled flag whenever either changes and is released in onCleared.
 */
package com.weldelia.ui.viewmodel

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.weldelia.data.SessionManager
import com.weldelia.data.model.Alert
import com.weldelia.data.repository.WeldeliaRepository
import com.weldelia.utils.AlertSoundManager
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * WeldeLia ViewModel
 * 管理应用状态和业务逻辑
 */
class WeldeliaViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = WeldeliaRepository()
    /**
     * The session manager is the persisted source for the login and alert-enabled flags; init
     * mirrors its flows into the local ones.
     */
    private val sessionManager = SessionManager(application)
    private val alertSoundManager = AlertSoundManager(application)
    private val TAG = "WeldeliaViewModel"
    
    // 状态流
    private val _isLoggedIn = MutableStateFlow(false)
    val isLoggedIn: StateFlow<Boolean> = _isLoggedIn
    
    /**
     * Starts as true, so a sound check made before the session's stored value arrives treats
     * alerts as enabled.
     */
    private val _isAlertEnabled = MutableStateFlow(true)
    val isAlertEnabled: StateFlow<Boolean> = _isAlertEnabled
    
    private val _alerts = MutableStateFlow<List<Alert>>(emptyList())
    val alerts: StateFlow<List<Alert>> = _alerts
    
    /**
     * Kept equal to the number of alerts whose viewed flag is false, by the collector in init and
     * wherever the list is replaced.
     */
    private val _unviewedCount = MutableStateFlow(0)
    val unviewedCount: StateFlow<Int> = _unviewedCount
    
    /**
     * The same alerts as _alerts, reordered newest first by video timestamp; emptied on logout.
     */
    private val _videos = MutableStateFlow<List<Alert>>(emptyList())
    val videos: StateFlow<List<Alert>> = _videos
    
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading
    
    /**
     * Null means there is no error to show; actions reset it before a request, and
     * clearErrorMessage resets it after display.
     */
    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage
    
    // 从AlertSoundManager引用流
    val showAlertDialog = alertSoundManager.showAlertDialog
    /**
     * These come straight from AlertSoundManager, so the UI observes its state without this class
     * copying it.
     */
    val isAlertSoundPlaying = alertSoundManager.isPlaying
    val isAlertEnabledForSession = alertSoundManager.alertEnabledForSession
    
    init {
        // 检查登录状态
        viewModelScope.launch {
            // collectLatest cancels the previous block on each new value, but the block only
            // starts work in new coroutines, which keep running; every true emission loads alerts
            // and starts a polling loop.
            sessionManager.isLoggedIn.collectLatest { loggedIn ->
                _isLoggedIn.value = loggedIn
                if (loggedIn) {
                    getAlerts()
                    launchAlertChecker() // 启动警报检查
                }
            }
        }
        
        // 检查警报启用状态
        viewModelScope.launch {
            // Each change of the stored flag reruns the sound check, so the manager sees the new
            // flag together with the current list.
            sessionManager.isAlertEnabled.collectLatest { enabled ->
                _isAlertEnabled.value = enabled
                Log.d(TAG, "警报启用状态变更: $enabled")
                checkAndPlayAlertSound()
            }
        }
        
        // 监听警报列表变化，更新未查看计数和播放警报
        viewModelScope.launch {
            // Every replacement of the alert list, whether from a load, refresh, mark or logout,
            // recounts unviewed items and reruns the sound check; a StateFlow skips a value equal
            // to the current one, so an unchanged list triggers nothing.
            _alerts.collectLatest { alerts ->
                _unviewedCount.value = alerts.count { !it.viewed }
                Log.d(TAG, "警报列表更新: 总数=${alerts.size}, 未处理数=${_unviewedCount.value}")
                checkAndPlayAlertSound()
            }
        }
    }
    
    /**
     * 启动定期检查警报的协程
     */
    private fun launchAlertChecker() {
        // Polls every 30 seconds while logged in. The flag is checked again after the delay: if
        // logout happens at 10 s, the loop wakes at 30 s, finds false, skips the refresh and ends.
        viewModelScope.launch {
            Log.d(TAG, "启动定期警报检查")
            while (_isLoggedIn.value) {
                delay(30000) // 每30秒检查一次
                if (_isLoggedIn.value) {
                    Log.d(TAG, "定期检查警报...")
                    refreshAlerts()
                }
            }
        }
    }
    
    /**
     * 登录
     */
    fun login(username: String, password: String) {
        viewModelScope.launch {
            _isLoading.value = true
            _errorMessage.value = null
            
            // The loading flag is cleared on the first result the flow emits, whether it is a
            // success or a failure.
            repository.login(username, password).collectLatest { result ->
                _isLoading.value = false
                
                // Only a true success counts as a login; false is shown as a credentials error,
                // and an exception lands in onFailure with its message or a fallback text.
                result.fold(
                    onSuccess = { success ->
                        if (success) {
                            // The login is persisted first, then the local flag is set directly
                            // instead of waiting for the session flow to emit it.
                            sessionManager.setLoggedIn(true)
                            _isLoggedIn.value = true
                            getAlerts()
                            launchAlertChecker() // 登录成功后启动警报检查
                        } else {
                            _errorMessage.value = "用户名或密码错误"
                        }
                    },
                    onFailure = { error ->
                        _errorMessage.value = error.message ?: "登录失败"
                    }
                )
            }
        }
    }
    
    /**
     * 退出登录
     */
    fun logout() {
        viewModelScope.launch {
            // The session is cleared first; resetting the list then drives the init collector,
            // which recounts zero and reruns the sound check with an empty list, and the sound is
            // also stopped explicitly.
            sessionManager.clearSession()
            _isLoggedIn.value = false
            _alerts.value = emptyList()
            _videos.value = emptyList()
            _unviewedCount.value = 0
            
            // 停止可能正在播放的警报
            alertSoundManager.stopAlertSound()
        }
    }
    
    /**
     * 加载警报列表
     */
    fun getAlerts() {
        viewModelScope.launch {
            _isLoading.value = true
            _errorMessage.value = null
            
            // Unlike refreshAlerts, this path shows loading and turns a failure into an error
            // message.
            repository.getAlerts().collectLatest { result ->
                _isLoading.value = false
                
                result.fold(
                    onSuccess = { alertsList ->
                        _alerts.value = alertsList
                        _unviewedCount.value = alertsList.count { !it.viewed }
                        
                        // 更新视频列表（按时间戳降序排列）
                        _videos.value = alertsList.sortedByDescending { 
                            // Sorting makes a new list, so _alerts keeps the repository order
                            // while _videos is newest first.
                            it.video.timestamp
                        }
                        
                        Log.d(TAG, "成功获取警报: 总数=${alertsList.size}, 未处理数=${_unviewedCount.value}")
                    },
                    onFailure = { error ->
                        Log.e(TAG, "获取警报失败: ${error.message}")
                        _errorMessage.value = error.message ?: "获取警报列表失败"
                    }
                )
            }
        }
    }
    
    /**
     * 刷新警报列表（不显示加载状态）
     */
    private fun refreshAlerts() {
        viewModelScope.launch {
            // Same update as getAlerts but silent: no loading flag, and a failure is only logged,
            // so background polling never sets an error message.
            repository.getAlerts().collectLatest { result ->
                result.fold(
                    onSuccess = { alertsList ->
                        _alerts.value = alertsList
                        _unviewedCount.value = alertsList.count { !it.viewed }
                        
                        // 更新视频列表
                        _videos.value = alertsList.sortedByDescending { 
                            it.video.timestamp
                        }
                        
                        Log.d(TAG, "成功刷新警报: 总数=${alertsList.size}, 未处理数=${_unviewedCount.value}")
                    },
                    onFailure = { error ->
                        Log.e(TAG, "刷新警报失败: ${error.message}")
                    }
                )
            }
        }
    }
    
    /**
     * 切换警报状态
     */
    fun toggleAlert(enabled: Boolean) {
        viewModelScope.launch {
            _isLoading.value = true
            _errorMessage.value = null
            
            Log.d(TAG, "切换警报状态: $enabled")
            // Local state changes only after the server reports true; a false result clears
            // loading and leaves both the flag and the error untouched.
            repository.toggleAlert(enabled).collectLatest { result ->
                _isLoading.value = false
                
                result.fold(
                    onSuccess = { successStatus ->
                        if (successStatus) {
                            // 更新本地状态
                            sessionManager.setAlertEnabled(enabled)
                            // The stored value is written before the local flag, and that stored
                            // change also reaches the init collector, which reruns the sound
                            // check.
                            _isAlertEnabled.value = enabled
                            
                            Log.d(TAG, "成功切换警报状态: $enabled")
                            
                            // 如果关闭警报，停止正在播放的声音
                            if (!enabled) {
                                // Disabling stops a playing sound directly; enabling reruns the
                                // check against the current list instead.
                                alertSoundManager.stopAlertSound()
                            } else {
                                // 如果启用警报，检查是否需要播放声音
                                checkAndPlayAlertSound()
                            }
                        }
                    },
                    onFailure = { error ->
                        Log.e(TAG, "切换警报状态失败: ${error.message}")
                        _errorMessage.value = error.message ?: "切换警报状态失败"
                    }
                )
            }
        }
    }
    
    /**
     * 标记视频为已查看
     */
    fun markViewed(videoName: String) {
        viewModelScope.launch {
            Log.d(TAG, "标记视频已查看: $videoName")
            // The local copy is changed only after the server confirms the mark.
            repository.markViewed(videoName).collectLatest { result ->
                result.fold(
                    onSuccess = { success ->
                        if (success) {
                            // 更新本地状态
                            val updatedAlerts = _alerts.value.map { alert ->
                                if (alert.video.name == videoName) {
                                    // Every alert whose video name matches is flipped, so several
                                    // alerts sharing a name are all marked; the others keep their
                                    // instances.
                                    alert.copy(viewed = true)
                                } else {
                                    alert
                                }
                            }
                            // Assigning the new list also triggers the init collector, which
                            // recounts and rechecks the sound.
                            _alerts.value = updatedAlerts
                            _unviewedCount.value = updatedAlerts.count { !it.viewed }
                            
                            // 更新视频列表
                            _videos.value = updatedAlerts.sortedByDescending { 
                                it.video.timestamp
                            }
                            
                            Log.d(TAG, "成功标记视频已查看: $videoName")
                            
                            // 标记已查看后重新检查警报状态
                            checkAndPlayAlertSound()
                        }
                    },
                    onFailure = { error ->
                        Log.e(TAG, "标记视频已查看失败: ${error.message}")
                        _errorMessage.value = error.message ?: "标记视频为已查看失败"
                    }
                )
            }
        }
    }
    
    /**
     * 强制显示警报
     */
    fun forceShowAlert() {
        Log.d(TAG, "强制显示警报")
        alertSoundManager.forceShowAlert()
    }
    
    /**
     * 关闭警报对话框
     */
    fun dismissAlertDialog() {
        alertSoundManager.dismissAlertDialog()
    }
    
    /**
     * 切换警报声音的播放与停止
     */
    fun toggleAlertSound() {
        // Decides from the manager's current playing state, so repeated calls alternate between
        // stop and play.
        if (alertSoundManager.isPlaying.value) {
            alertSoundManager.stopAlertSound()
        } else {
            alertSoundManager.playAlertSound()
        }
    }
    
    /**
     * 设置当前会话的警报启用状态
     */
    fun setAlertEnabledForSession(enabled: Boolean) {
        // A per-session choice held by the manager, separate from the persisted enabled flag that
        // toggleAlert sends to the server.
        alertSoundManager.setAlertEnabledForSession(enabled)
    }
    
    /**
     * 检查警报列表并播放警报声音
     */
    private fun checkAndPlayAlertSound() {
        Log.d(TAG, "检查是否需要播放警报声音")
        // Passes the current list and enabled flag as they are at this moment; whether to play or
        // show the dialog is decided by the manager.
        alertSoundManager.checkAndPlayAlert(
            _alerts.value,
            _isAlertEnabled.value
        )
    }
    
    /**
     * 清除错误消息
     */
    fun clearErrorMessage() {
        _errorMessage.value = null
    }
    
    /**
     * 在ViewModel销毁时释放资源
     */
    override fun onCleared() {
        super.onCleared()
        // The manager is released as the ViewModel is cleared, so its sound resources do not
        // outlive this ViewModel.
        alertSoundManager.release()
    }
}
