package com.velnerio.desktop.update

/** 내려받은 파일의 검사 결과. */
enum class FileCheck { OK, WRONG_SIZE, WRONG_HASH }
