package com.velnerio.desktop.sales

/** 회원 목록 불러오기. model.load 로 위임. */
internal suspend fun loadMembers(model: MembersModel) {
    // Only forwards to the model, which owns loading and its state.
    model.load()
}
