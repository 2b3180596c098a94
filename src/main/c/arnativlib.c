/*
 * arnativlib: the app's native signal math.
 *
 * OscState.doSigMath evaluates one formula per math channel over the input channels and
 * MicDataSource.getMicSignalSpectrum turns the microphone's PCM history into a spectrum trace.
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>
#include <string.h>

/* ---- formulas: channel letters A.., numbers, + - * /, unary minus, parentheses ---- */

enum { OP_NUM, OP_CHAN, OP_NEG, OP_ADD, OP_SUB, OP_MUL, OP_DIV };

typedef struct { int op; double value; } Step;

typedef struct {
    const char *s;
    int channels;
    Step *code;
    int count, capacity;
    int error;
} Parser;

static void emit(Parser *p, int op, double value)
{
    if (p->count == p->capacity) {
        p->capacity = p->capacity ? 2 * p->capacity : 32;
        p->code = realloc(p->code, p->capacity * sizeof(Step));
    }
    p->code[p->count].op = op;
    p->code[p->count].value = value;
    p->count++;
}

static void skip(Parser *p)
{
    while (*p->s == ' ' || *p->s == '\t')
        p->s++;
}

static void expression(Parser *p);

static void factor(Parser *p)
{
    skip(p);
    char c = *p->s;
    if (c == '-') {
        p->s++;
        factor(p);
        emit(p, OP_NEG, 0);
    } else if (c == '+') {
        p->s++;
        factor(p);
    } else if (c == '(') {
        p->s++;
        expression(p);
        skip(p);
        if (*p->s == ')')
            p->s++;
        else
            p->error = 1;
    } else if ((c >= '0' && c <= '9') || c == '.') {
        char *end;
        double v = strtod(p->s, &end);
        if (end == p->s)
            p->error = 1;
        p->s = end;
        emit(p, OP_NUM, v);
    } else if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')) {
        int ch = (c >= 'a' ? c - 'a' : c - 'A');
        if (ch >= p->channels)
            p->error = 1;
        p->s++;
        emit(p, OP_CHAN, ch);
    } else {
        p->error = 1;
    }
}

static void term(Parser *p)
{
    factor(p);
    for (;;) {
        skip(p);
        char c = *p->s;
        if (c != '*' && c != '/')
            return;
        p->s++;
        factor(p);
        emit(p, c == '*' ? OP_MUL : OP_DIV, 0);
    }
}

static void expression(Parser *p)
{
    term(p);
    for (;;) {
        skip(p);
        char c = *p->s;
        if (c != '+' && c != '-')
            return;
        p->s++;
        term(p);
        emit(p, c == '+' ? OP_ADD : OP_SUB, 0);
    }
}

/* Compiles a formula to postfix steps; returns the step count, or 0 when it does not parse. */
static int compile(const char *formula, int channels, Step **code)
{
    Parser p = { formula, channels, NULL, 0, 0, 0 };
    skip(&p);
    if (*p.s == 0)
        return 0;
    expression(&p);
    skip(&p);
    if (p.error || *p.s != 0) {
        free(p.code);
        return 0;
    }
    *code = p.code;
    return p.count;
}

static double run(const Step *code, int count, const double *inputs, double *stack)
{
    int top = 0;
    for (int i = 0; i < count; i++) {
        switch (code[i].op) {
        case OP_NUM: stack[top++] = code[i].value; break;
        case OP_CHAN: stack[top++] = inputs[(int) code[i].value]; break;
        case OP_NEG: stack[top - 1] = -stack[top - 1]; break;
        case OP_ADD: top--; stack[top - 1] += stack[top]; break;
        case OP_SUB: top--; stack[top - 1] -= stack[top]; break;
        case OP_MUL: top--; stack[top - 1] *= stack[top]; break;
        case OP_DIV: top--; stack[top - 1] /= stack[top]; break;
        }
    }
    return stack[0];
}

/*
 * segments: raw samples of the alignIndex input channels; levels: their zero levels; offsets:
 * their volts per unit; scales: each math channel's volts per unit. Returns one row of sampleCount samples per formula, in that channel's scale and
 * zero-based, or a null row where the formula is empty or does not parse.
 */
JNIEXPORT jobjectArray JNICALL Java_oscilloscope_android_CmnLibrary_OscState_doSigMath(JNIEnv *env,
        jobject self, jobjectArray segments, jint alignIndex, jobjectArray signalCodes, jint sampleCount,
        jshortArray levels, jdoubleArray offsets, jdoubleArray scales, jdouble sampleRate, jint index,
        jint inverted)
{
    jsize math = (*env)->GetArrayLength(env, signalCodes);
    jclass rowClass = (*env)->FindClass(env, "[S");
    jobjectArray result = (*env)->NewObjectArray(env, math, rowClass, NULL);
    if (result == NULL || sampleCount <= 0 || alignIndex <= 0)
        return result;

    jshort *level = (*env)->GetShortArrayElements(env, levels, NULL);
    jdouble *offset = (*env)->GetDoubleArrayElements(env, offsets, NULL);
    jdouble *scale = (*env)->GetDoubleArrayElements(env, scales, NULL);
    jshortArray *rows = malloc(alignIndex * sizeof(jshortArray));
    jshort **input = malloc(alignIndex * sizeof(jshort *));
    for (int i = 0; i < alignIndex; i++) {
        rows[i] = (jshortArray) (*env)->GetObjectArrayElement(env, segments, i);
        input[i] = (*env)->GetShortArrayElements(env, rows[i], NULL);
    }
    double *volts = malloc(alignIndex * sizeof(double));

    for (jsize j = 0; j < math; j++) {
        jstring text = (jstring) (*env)->GetObjectArrayElement(env, signalCodes, j);
        if (text == NULL)
            continue;
        const char *formula = (*env)->GetStringUTFChars(env, text, NULL);
        Step *code = NULL;
        int count = compile(formula, alignIndex, &code);
        (*env)->ReleaseStringUTFChars(env, text, formula);
        (*env)->DeleteLocalRef(env, text);
        if (count == 0 || scale[j] == 0)
            continue;
        double *stack = malloc(count * sizeof(double));
        jshort *out = malloc(sampleCount * sizeof(jshort));
        for (jint k = 0; k < sampleCount; k++) {
            for (int i = 0; i < alignIndex; i++)
                volts[i] = (input[i][k] - level[i]) * offset[i];
            double v = run(code, count, volts, stack) / scale[j];
            if (isnan(v))
                v = 0;
            out[k] = (jshort) (v > 32767 ? 32767 : v < -32768 ? -32768 : lround(v));
        }
        jshortArray row = (*env)->NewShortArray(env, sampleCount);
        (*env)->SetShortArrayRegion(env, row, 0, sampleCount, out);
        (*env)->SetObjectArrayElement(env, result, j, row);
        (*env)->DeleteLocalRef(env, row);
        free(out);
        free(stack);
        free(code);
    }

    for (int i = 0; i < alignIndex; i++)
        (*env)->ReleaseShortArrayElements(env, rows[i], input[i], JNI_ABORT);
    free(volts);
    free(input);
    free(rows);
    (*env)->ReleaseShortArrayElements(env, levels, level, JNI_ABORT);
    (*env)->ReleaseDoubleArrayElements(env, offsets, offset, JNI_ABORT);
    (*env)->ReleaseDoubleArrayElements(env, scales, scale, JNI_ABORT);
    return result;
}

/* ---- spectrum ---- */

static void fft(double *re, double *im, int n)
{
    for (int i = 1, j = 0; i < n; i++) {
        int bit = n >> 1;
        for (; j & bit; bit >>= 1)
            j ^= bit;
        j ^= bit;
        if (i < j) {
            double t = re[i]; re[i] = re[j]; re[j] = t;
            t = im[i]; im[i] = im[j]; im[j] = t;
        }
    }
    for (int len = 2; len <= n; len <<= 1) {
        double angle = -2 * M_PI / len;
        for (int i = 0; i < n; i += len) {
            for (int k = 0; k < len / 2; k++) {
                double wr = cos(angle * k), wi = sin(angle * k);
                double xr = re[i + k + len / 2] * wr - im[i + k + len / 2] * wi;
                double xi = re[i + k + len / 2] * wi + im[i + k + len / 2] * wr;
                re[i + k + len / 2] = re[i + k] - xr;
                im[i + k + len / 2] = im[i + k] - xi;
                re[i + k] += xr;
                im[i + k] += xi;
            }
        }
    }
}

/*
 * The magnitude spectrum, in dB of full scale, of buffer[0..audioCount). Display point p of P
 * shows the frequencies p/P .. (p+1)/P of Nyquist / zoomSize: its strongest bin, or with
 * finished the strongest and the weakest, as a pair. Returns startPos values, or null when
 * there are fewer than 16 samples.
 */
JNIEXPORT jintArray JNICALL Java_oscilloscope_android_SharedLibrary_MicDataSource_getMicSignalSpectrum(
        JNIEnv *env, jobject self, jintArray output, jfloat zoomSize, jshortArray buffer, jint audioCount,
        jint startPos, jint finished)
{
    if (buffer == NULL || audioCount < 16 || startPos <= 0 || zoomSize <= 0)
        return NULL;
    int n = 1;
    while (n * 2 <= audioCount && n < 65536)
        n *= 2;
    jshort *pcm = (*env)->GetShortArrayElements(env, buffer, NULL);
    double *re = malloc(n * sizeof(double)), *im = calloc(n, sizeof(double));
    for (int i = 0; i < n; i++)
        re[i] = pcm[audioCount - n + i] * (0.5 - 0.5 * cos(2 * M_PI * i / (n - 1)));
    (*env)->ReleaseShortArrayElements(env, buffer, pcm, JNI_ABORT);
    fft(re, im, n);

    int half = n / 2;
    double full = n / 4.0 * 32768.0; /* a full-scale sine through the Hann window */
    int per = finished ? 2 : 1;
    int points = startPos / per;
    jint *values = malloc(startPos * sizeof(jint));
    for (int p = 0; p < points; p++) {
        int first = (int) (p * half / (points * zoomSize));
        int last = (int) ((p + 1) * half / (points * zoomSize));
        if (last <= first)
            last = first + 1;
        double high = -1, low = -1;
        for (int b = first; b < last && b < half; b++) {
            double m = sqrt(re[b] * re[b] + im[b] * im[b]);
            if (high < 0 || m > high)
                high = m;
            if (low < 0 || m < low)
                low = m;
        }
        double dbHigh = high < 0 ? -200 : 20 * log10(high / full + 1e-10);
        double dbLow = low < 0 ? -200 : 20 * log10(low / full + 1e-10);
        values[p * per] = (jint) lround(dbHigh);
        if (finished)
            values[p * per + 1] = (jint) lround(dbLow);
    }
    for (int v = points * per; v < startPos; v++)
        values[v] = -200;
    free(re);
    free(im);

    jintArray result = output;
    if (result == NULL || (*env)->GetArrayLength(env, result) < startPos)
        result = (*env)->NewIntArray(env, startPos);
    (*env)->SetIntArrayRegion(env, result, 0, startPos, values);
    free(values);
    return result;
}
