/*
 * Stand-in for the renderer's native library libbririto_surface_guard.so, which SurfaceGuard loads.
 * It records the latest grant per layer and answers surfaceDestroyed in SurfaceGuard's packed form
 * (bits 0-7 outcome, bits 8-31 gen, bits 32-63 waitedUs): "notArmed" (0) with no generation before
 * any grant, "released" (2) with the granted generation after one, which disarms the layer. No
 * renderer holds the surface here, so nothing is waited for.
 */
#include <jni.h>
#include <pthread.h>

#define LAYERS 8
#define OUTCOME_NOT_ARMED 0
#define OUTCOME_RELEASED 2
#define NO_GEN 0xFFFFFF

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int armed[LAYERS];
static jint granted_gen[LAYERS];
static jlong granted_ref[LAYERS];

JNIEXPORT void JNICALL Java_com_bririto_bririto_SurfaceGuard_nativeSurfaceGranted(
    JNIEnv *env, jclass cls, jint layer, jint gen, jlong ref) {
  if (layer < 0 || layer >= LAYERS) return;
  pthread_mutex_lock(&lock);
  armed[layer] = 1;
  granted_gen[layer] = gen;
  granted_ref[layer] = ref;
  pthread_mutex_unlock(&lock);
}

JNIEXPORT jlong JNICALL Java_com_bririto_bririto_SurfaceGuard_nativeSurfaceDestroyed(
    JNIEnv *env, jclass cls, jint layer) {
  jlong outcome = OUTCOME_NOT_ARMED, gen = NO_GEN;
  if (layer >= 0 && layer < LAYERS) {
    pthread_mutex_lock(&lock);
    if (armed[layer]) {
      outcome = OUTCOME_RELEASED;
      gen = granted_gen[layer] & 0xFFFFFF;
      armed[layer] = 0;
      granted_ref[layer] = 0;
    }
    pthread_mutex_unlock(&lock);
  }
  return outcome | (gen << 8);
}
