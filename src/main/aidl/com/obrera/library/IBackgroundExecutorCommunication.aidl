package com.obrera.library;

import com.obrera.library.IBackgroundExecutorCommunicationCallback;
import com.obrera.library.services.backgroundexecutor.BackgroundExecutorMessageContainer;

interface IBackgroundExecutorCommunication {
    void load(in BackgroundExecutorMessageContainer container);
    void callback(IBackgroundExecutorCommunicationCallback callback);
    void cleanup(in BackgroundExecutorMessageContainer container);
    long getNextMessageId();
}
