package com.qualevel.game.utils

/**
 * Append new constants at the end; inserting one in the middle shifts every later ordinal.
 */
enum class GameNoticeType {

    CHANGE_VIEW,

    //修改语言
    CHANGE_LANGUAGE,

    //刷新界面
    REFRESH,

    //开始游戏
    START_GAME,

    PEI,

    //点赞
    GIVE_LIKE,

    //联系客服
    CONTACT,

    //上报第三方信息
    REPORT_TO_THIRD,

    //打开网页
    OPEN_URL,

    //切换账号
    SWITCH_ACCOUNT,

    //个人中心
    USER_CENTER,

    START_TS_GAME,

    //发送日志
    SEND_LOG,

    //开始游戏(检查版本)
    START_GAME_CHECK_VER,

    //加载json
    LOAD_JSON,

    //复制文本
    LABEL_COPY,

    SHOW_AD,

    PEI_NATIVE,

    //网络错误
    NET_ERROR,

}
