package com.obrera.library.services.backgroundexecutor;

parcelable BackgroundExecutorMessageContainer;
