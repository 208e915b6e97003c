@ The program of one core of the demo project: it counts from the core's number, forever.
	.syntax unified
	.thumb
	.global _start
_start:
	movs r0, #CORE
loop:
	adds r0, r0, #1
	b loop
