package com.obrera.library;

import com.obrera.library.services.backgroundexecutor.BackgroundExecutorMessageContainer;

interface IBackgroundExecutorCommunicationCallback {
    void loaded(in BackgroundExecutorMessageContainer response);
}
